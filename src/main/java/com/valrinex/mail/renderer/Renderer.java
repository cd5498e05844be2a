/*
 * Drives rendering of one incoming MIME message: process stamps tracking and version headers,
 * processMimeMessage takes the top-level multipart, and render walks its text parts with a
 * MimePartIterator, hands them to a MailRenderer and writes the result back. The notification
 * object is only read for its event count, which decides whether rendering runs and whether a
 * report header is added.
 */
package com.valrinex.mail.renderer;

import com.valrinex.mail.Helper;
import com.valrinex.mail.MailConstants;
import com.valrinex.mail.filters.MimeTypeResolver;
import com.valrinex.mail.filters.TextMimeTypeResolver;
import com.valrinex.mail.filters.bodypart.BodyPartFilter;
import com.valrinex.mail.filters.bodypart.TextBodyFilter;
import com.valrinex.mail.iterator.MessageFragmentHelper;
import com.valrinex.mail.iterator.MimeMultipartIterator;
import com.valrinex.mail.iterator.MimePartIterator;
import com.valrinex.mail.renderers.MailRenderer;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang.StringUtils;

public interface Renderer<T> extends MailConstants {

    void process(MimeMessage mimeMessage, MailRenderer<T> renderer, T readyResources) throws MessagingException;

    class Default<T> implements Renderer<T> {
        MimeTypeResolver m_MimeTypeResolver = new TextMimeTypeResolver(null);

        /**
         * Returns -1 for objects that are not Renderable, meaning an unknown count: rendering
         * still runs but no report header is added.
         */
        private int getEventCount(T p_Notif) {
            return p_Notif instanceof Renderable ? ((Renderable)p_Notif).getEventCount() : -1;
        }

        public void process(final MimeMessage mimeMessage, final MailRenderer<T> renderer, final T notif) throws MessagingException {
            long time = System.currentTimeMillis();
            String messageID = mimeMessage.getMessageID();
            LOGGER.info("New mail from [" + StringUtils.join(mimeMessage.getFrom(), ',') + "] to [" + StringUtils.join(mimeMessage.getAllRecipients(), ',') + "]"
                    + ", Message-ID is " + messageID +", size is "+mimeMessage.getSize());
            // An existing processor message ID is kept, and only its first value is used;
            // otherwise an ID is generated from the message, wrapped in angle brackets and stored.
            String[] aHdrs = mimeMessage.getHeader(PROCESSOR_MESSAGE_ID);
            String pmid;
            if (aHdrs != null && aHdrs.length > 0) {
                pmid = aHdrs[0];
            } else {
               pmid = "<"+Helper.makeUniqueID(mimeMessage)+">";
               mimeMessage.setHeader(PROCESSOR_MESSAGE_ID, pmid);
            }
            LOGGER.info(PROCESSOR_MESSAGE_ID+" is "+pmid);
            mimeMessage.setHeader(VERSION_HEADER, VERSION_TEXT);
            // Any Throwable from rendering is logged and not rethrown, so callers only see a
            // MessagingException from the header steps above.
            try {
                processMimeMessage(null, mimeMessage, renderer, notif);
                final int count = getEventCount(notif);
                // Only a positive count adds the report header: 3 events give NOTIF_REPORT_TEXT
                // followed by 3, while 0 or -1 add nothing.
                if( count> 0) {
                    mimeMessage.setHeader(REPORT_HEADER, NOTIF_REPORT_TEXT + count);
                }
                time = System.currentTimeMillis() - time;
                long postProcessingSize = Helper.getSize(mimeMessage);
                LOGGER.info("Mail ID=" + messageID + " processed in " + time + " ms with " + count + " notifications."+" Mail size is "+postProcessingSize+".");
            } catch (Throwable e) {
                LOGGER.error(e.getMessage(), e);
            }
        }

        /**
         * Content that is not a multipart is left untouched. The rendered multipart is set back
         * and saveChanges refreshes the message headers; when a containing body part is given, the
         * message is set into it again with that part's content type.
         */
        private void processMimeMessage(MimeBodyPart part, MimeMessage mimeMessage, MailRenderer<T> renderer, T notif) throws Throwable {
            Object content = mimeMessage.getContent();
            if (content instanceof MimeMultipart) {
                MimeMultipart multipart = (MimeMultipart) content;
                render(renderer, multipart, notif);
                // updating mime-message
                mimeMessage.setContent(multipart);
                mimeMessage.saveChanges();
                if (part != null) {
                    // updating mime-message inside MimeBodyPart
                    part.setContent(mimeMessage, part.getContentType());
                }
            }
        }

        private void render(MailRenderer<T> renderer, MimeMultipart multipart, T notif) throws Throwable {
            int count = getEventCount(notif);
            // A count of 0 skips rendering; a positive or unknown count goes on.
            if (count != 0) {
                MimePartIterator iter = new MimeMultipartIterator(m_MimeTypeResolver);
                BodyPartFilter accept = new TextBodyFilter();
                iter.initIterator(multipart, accept);
                String msg;
                // With no text fragment, a multipart/alternative holding an empty plain text part
                // and an empty HTML page is inserted at index 0, and the iterator is initialised
                // again so the renderer has parts to fill.
                if (!iter.hasNextFragment()) {
                    LOGGER.debug("No html or text part found. Adding empty html and text parts");
                    // No html or text part found. Add empty texts.
                    MimeBodyPart part = new MimeBodyPart();
                    Multipart alternative = new MimeMultipart("alternative");

                    MimeBodyPart mime = new MimeBodyPart();
                    mime.setContent("", "text/plain; charset=utf-8");
                    alternative.addBodyPart(mime);
                    mime = new MimeBodyPart();
                    mime.setContent("<html>\n" +
                            "  <head>\n" +
                            "    <title></title>\n" +
                            "  </head>\n" +
                            "  <body>\n" +
                            "  </body>\n" +
                            "</html>", "text/html; charset=utf-8");
                    // The Content-Type header is set explicitly to a bare text/html value, without
                    // the charset given to setContent.
                    mime.setHeader("Content-Type", "text/html");
                    alternative.addBodyPart(mime);
                    part.setContent(alternative);

                    multipart.addBodyPart(part, 0);
                    iter.initIterator(multipart, accept);
                }
                msg = count < 0 ? "unknown count of" : String.valueOf(count);
                LOGGER.debug("Render mail with " + msg + " notifications.");
                // The fragment tree is logged before the renderer changes it; afterwards the
                // iterator writes the rendered fragments back into the multipart.
                MessageFragmentHelper.dump(iter.getRootFragment(), LOGGER, "");
                renderer.render(iter, notif);
                iter.saveChanges();
            }
        }
    }
}
