package com.valrinex.mail;

import com.valrinex.mail.io.ByteCountOutputStream;
import com.valrinex.mail.io.NullOuputStream;
import com.valrinex.mail.iterator.MessageFragment;
import com.valrinex.mail.iterator.MessageFragmentHelper;
import com.valrinex.mail.renderer.Renderer;
import com.valrinex.mail.renderers.MailPartRenderer;
import com.valrinex.mail.renderers.MailRendererImpl;
import com.valrinex.mail.renderers.VTMailRenderer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import org.apache.commons.lang.StringUtils;

/** Helper class of the mail package */
public class Helper {

    // HACK: these sets of unallowed characters are implementation specific per filesystem layer...

    /** RFC2732. Reserved character set. */
    final static String RFC2732_RESERVED = ";/?:@&=+$,[]";
    /** RFC2732. Unwise character set. */
    final static String RFC2732_UNWISE = "{}|\\^`";
    /** Win32 forbidden chars */
    final static String WIN32_FORBIDDEN = "\\/:*?\"<>|";
    /** Additionally characters forbidden */
    final static String OTHER_FORBIDDEN = "~";

    /** All forbidden chars by us */
    public final static String FILESYSTEM_FORBIDDEN = ";/?:@&=+$,[]{}|\\^`/*\"<>|~";

    /** Replacement char */
    final static char REPLACEMENT_CHAR = '_';

    /** Prevent instances */
    private Helper() {
    }

    /**
     * Assert that the property is set and the value is returned.
     * @throws IllegalArgumentException if property not set.
     */
    public static String assertSet(String p_Property) {
        String value = System.getProperty(p_Property);
        // Fails fast with the property name, so a missing setting is reported at the call site.
        if(value==null)
            throw new IllegalArgumentException(
                "Property " + p_Property + " not defined");
        return value;
    }

    /**
     * Assert that the file pointed to by p_Path exists and
     * can be read. An assertion exception is thrown if the
     * file is not there. If all is ok a File instance is
     * returned pointing to the correct file.
     * @throws IllegalArgumentException if file does not exist.
     */
    public static File assertExists(String p_Path) {
        File value = new File(p_Path);
        // Directories and unreadable files are rejected as well as missing ones.
        if(!value.exists() || !value.isFile() || !value.canRead())
            throw new IllegalArgumentException("Make sure the file (" +
                value.getAbsolutePath()+") exists and is readable.");
        return value;
    }

    /**
     * Assert that the directory pointed to by p_Path exists
     * and can be read. An assertion exception is thrown if the
     * directory is not there. If all is ok a File instance is
     * returned pointing to the correct directory.
     * @throws IllegalArgumentException if directory does not exist.
     */
    public static File assertDirectoryExists(String p_Path) {
        File value = new File(p_Path);
        // Regular files and unreadable directories are rejected as well as missing ones.
        if(!value.exists() || !value.isDirectory() || !value.canRead())
            throw new IllegalArgumentException("Make sure the directory (" +
                value.getAbsolutePath()+") exists and is readable.");
        return value;
    }

    /**
     * Get the size in bytes of a mail. Empty mails can still
     * be a few bytes in size, because they contain headers.
     * @param p_Mail Mail to get size of.
     */
    public static long getSize(Part p_Mail)
    throws IOException, MessagingException {
        ByteCountOutputStream byteCountOS = new ByteCountOutputStream
            (new NullOuputStream());
        // The whole part, including attachment data, is written to a counting sink, so the cost
        // grows with the mail size.
        p_Mail.writeTo(byteCountOS);
        byteCountOS.flush();
        byteCountOS.close();
        return byteCountOS.getByteCount();
    }

    /**
     * Get the file name of a message part. First check the
     * "Content-Disposition" header, if that fails, try with
     * the "Content-Type" header.
     */
    public static String getFileName(BodyPart p_Part)
    throws MessagingException, UnsupportedEncodingException {
        String filename = null;

        // (1) Try Content-Disposition
        String header = null;
        // Only the first header of each kind is read.
        String[] allHeaders = p_Part.getHeader("Content-Disposition");
        if(allHeaders!=null && allHeaders.length>0)
            header = allHeaders[0];
        if(header!=null) {
            // A malformed Content-Disposition is not caught here and is thrown as a
            // MessagingException. A malformed Content-Type is ignored and gives null.
            ContentDisposition disposition = new ContentDisposition(header);
            filename = RFC2231Helper.getParameter(disposition.getParameterList(),
                "filename");
        }
        if(filename!=null)
            return filename;

        // (2) Try Content-Type
        header = null;
        allHeaders = p_Part.getHeader("Content-Type");
        if(allHeaders!=null && allHeaders.length>0)
            header = allHeaders[0];
        if(header!=null) {
            try {
                ContentType ct = new ContentType(header);
                filename = RFC2231Helper.getParameter(ct.getParameterList(), "name");
            } catch (ParseException e) {
                // Ignore, no further checks
            }
        }
        return filename;
    }

    /**
     * Format a date to a standard text format used for reporting.
     */
    public static String format(Date p_Date) {
        // A new formatter on each call, because SimpleDateFormat instances are not safe to share
        // between threads. The default time zone applies.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(p_Date);
    }

    //
    // JAVAMAIL UTILITY METHODS
    //

    /**
     * Create an unique id for a MimeMessage instance.
     * Example impl: &lt;Java-number.currentTimeMillis@from-domain&gt;
     */
    public static String makeUniqueID(MimeMessage p_Message)
    throws MessagingException {
        StringBuffer buffer = new StringBuffer();
        String domain = null;
        Address[] addresses = getFromAndReplyTo(p_Message);
        for(int i=0; i<addresses.length; i++) {
            // Every From and Reply-To address is cast to InternetAddress. The first one with an
            // '@' supplies the domain, but set order is unspecified, so with several domains,
            // which one wins is not fixed.
            InternetAddress addr = (InternetAddress)addresses[i];
            domain = extractDomain(addr.getAddress());
            if(domain!=null)
                break;
        }
        // Make it unique
        buffer.append(buffer.hashCode()).append('.')
              .append(System.currentTimeMillis()).append('@');
        if(domain==null)
            buffer.append("localhost");
        else
            buffer.append(domain);
        return buffer.toString();
    }

    /**
     * Extract domain name
     * @param p_Address Email-Adress
     */
    public static String extractDomain(String p_Address) {
        String domain = null;
        if(p_Address!=null) {
            int index = p_Address.lastIndexOf('@');
            if(index!=-1)
                domain = p_Address.substring(index+1);
        }
        return domain;
    }

    /**
     * Sanitize a string to conform to RFC2732 standard.
     */
    public static String rfc2732Sanitize(String p_FileName) {
        if(p_FileName==null)
            return null;
        StringBuffer result = new StringBuffer(p_FileName.length());
        for(int i = 0; i < p_FileName.length(); i++) {
            // Each forbidden character becomes '_' and the length is kept. Example: "a/b:c.txt"
            // gives "a_b_c.txt".
            if((FILESYSTEM_FORBIDDEN.indexOf(p_FileName.charAt(i))<0))
                result.append(p_FileName.charAt(i));
            else
                result.append(REPLACEMENT_CHAR);
        }
        return result.toString();
    }

    /**
     * Encode the string to conform to RFC2047.
     */
    public static String encodeText(String p_Text,
            String p_Charset, String p_Encoding)
    throws UnsupportedEncodingException {
        return (p_Text==null) ? null :
            MimeUtility.encodeText(p_Text, p_Charset, p_Encoding);
    }

    /**
     * Decode the string if encoded by RFC2047.
     */
    public static String decodeText(String p_Text)
    throws UnsupportedEncodingException {
        return (p_Text==null) ? null : MimeUtility.decodeText(p_Text);
    }

    /**
     * From and ReplyTo addresses of MimeMessage
     */
    public static Address[] getFromAndReplyTo(MimeMessage p_Message)
    throws MessagingException {
        // A set drops an address that appears in both headers. The returned order is unspecified.
        Set<Address> result = new HashSet<Address>();
        // From
        Address[] from = p_Message.getFrom();
        if(from!=null)
            result.addAll(Arrays.asList(from));
        // Reply to
        Address[] replyto = p_Message.getReplyTo();
        if(replyto!=null)
            result.addAll(Arrays.asList(replyto));
        return result.toArray(new Address[result.size()]);
    }

    /**
     * From address as MimeMessage 'owner'
     */
    public static Address getFrom(MimeMessage p_Message, boolean p_Strict /*optional*/)
    throws MessagingException {
        Address result = null;
        Address[] froms = p_Message.getFrom();
        if(froms!=null && froms.length>0)
            result = froms[0];
        else {
            Address[] replyTo = p_Message.getReplyTo();
            if(replyTo!=null && replyTo.length>0)
                result = replyTo[0];
        }
        // Non-strict callers always get an address, with "nobody" used when both headers are
        // empty. getOwner uses strict mode and so gets null.
        if(result==null && !p_Strict)//no from nor reply-to
           result = new InternetAddress("nobody");
        return result;
    }

    /**
     * From address as MimeMessage 'owner'
     */
    public static String getOwner(MimeMessage p_Message)
    throws MessagingException {
        InternetAddress ownerAddress = (InternetAddress)getFrom(p_Message, true);
        // Owner addresses are lower-cased, so differently cased senders compare equal.
        return (ownerAddress==null) ? null :
            ownerAddress.getAddress().toLowerCase();
    }

    /**
     * Get a list of recipients separated by ','.
     * Must be one of: <br>
     * Message.RecipientType.TO, <br>
     * Message.RecipientType.CC, <br>
     * Message.RecipientType.BCC. <br>
     * Returns null if there are no such recipients
     */
    public static GetRecipientResult getRecipients(Message p_Message,
            Message.RecipientType p_Type, int p_MaxLength)
    throws MessagingException {

        Address[] addresses = p_Message.getRecipients(p_Type);
        // Null, not an empty result, when the message has no recipients of this type.
        if(addresses==null || addresses.length==0)
            return null;
        // A negative limit means no limit: all addresses are joined with ',' and never marked
        // trimmed.
        if(p_MaxLength<0)
            return new GetRecipientResult(StringUtils.join(addresses, ','), false);

        // Get a single string with length <= maxLength
        boolean trimmed = false;
        StringBuffer buffer = new StringBuffer();
        String email = addresses[0].toString();
        // If the first address alone exceeds the limit, the text is empty and the result is marked
        // trimmed.
        if(email.length()>p_MaxLength)
            trimmed = true;
        else {
            buffer.append(email);//at least one address
            for(int i=1, c=addresses.length; i<c; ++i) {
                email = addresses[i].toString();
                if(email==null || email.length()==0)
                    continue;
                if((buffer.length()+1+email.length())>p_MaxLength) {
                    trimmed = true;
                    break;
                }
                buffer.append(',').append(email);
            }
        }
        return new GetRecipientResult(buffer.toString(), trimmed);
    }

    public static final class GetRecipientResult {

        private final String m_Text;
        private final boolean m_Trimmed;

        private GetRecipientResult(String p_Text, boolean p_Trimmed) {
            m_Text = p_Text;
            m_Trimmed = p_Trimmed;
        }

        public String toString() {
            return m_Text;
        }

        /**
         * Was the recipient list of input message trimmed to fit into the limit?
         */
        public boolean wasTrimmed() {
            return m_Trimmed;
        }
    }

    //
    // JAVAMAIL MESSAGE CREATION METHODS
    //

    /**
     * Create a plain-text MimeMessage from the arguments provided.
     * @param p_From Sender.
     * @param p_To Recipients.
     * @param p_Subject Subject of message.
     * @param p_Msg Content of message.
     */
    public static MimeMessage createPlainTextMail(String p_From, String[] p_To,
            String p_Subject, String p_Msg) throws MessagingException {
        return createPlainTextMail(p_From, p_To, null, null, p_Subject, p_Msg, null);
    }

    /**
     * Create a plain-text MimeMessage from the arguments provided.
     * @param p_From Sender.
     * @param p_To Recipients.
     * @param p_CC Carbon copy recipients.
     * @param p_BCC Blind Carbon copy recipients.
     * @param p_Subject of message.
     * @param p_Msg Content of message.
     * @param p_AttachFiles Set of filenames to attach to message.
     */
    public static MimeMessage createPlainTextMail(String p_From, String[] p_To,
            String[] p_CC, String[] p_BCC, String p_Subject,
            String p_Msg, String [] p_AttachFiles) throws MessagingException {

        return createMail(p_From, p_To, p_CC, p_BCC, p_Subject,
            createPlainTextMultipart(p_Msg),
            createAttachments(p_AttachFiles));
    }

    /**
     * Create an HTML MimeMessage from the arguments provided.
     * @param p_From Sender.
     * @param p_To Recipients.
     * @param p_Subject Subject of message.
     * @param p_Msg Content of message. Refered images by path
     * @param p_ImagesRefs Set of images path to send in message.
     * @param p_ImageCids Set of images full-MIME "Content-ID" (if known, otherwise null)
     */
    public static MimeMessage createHtmlMail(String p_From,
            String[] p_To, String p_Subject,
            String p_Msg, String[] p_ImagesRefs, String[] p_ImageCids)
            throws MessagingException {
        return createHtmlMail(p_From, p_To, null, null,
            p_Subject, p_Msg, p_ImagesRefs, p_ImageCids, null);
    }

    /**
     * Create an HTML and plain-text MimeMessage from the arguments provided.
     * @param p_From Sender.
     * @param p_To Recipients.
     * @param p_CC Carbon copy recipients.
     * @param p_BCC Blind Carbon copy recipients.
     * @param p_Subject Subject of message.
     * @param p_TextMsg Plain text content of message.
     * @param p_HtmlMsg Html content of message.
     * @param p_ImagesRefs Set of images path to send in message.
     * @param p_ImageCids Set of images full-MIME "Content-ID" (if known, otherwise null)
     * @param p_AttachFiles Set of filesnames to attach to message.
     */
    public static MimeMessage createHtmlAndTextMail(String p_From, String[] p_To,
            String[] p_CC, String[] p_BCC,
            String p_Subject, String p_TextMsg, String p_HtmlMsg,
            String[] p_ImagesRefs, String[] p_ImageCids, String [] p_AttachFiles)
    throws MessagingException {
        return createMail(p_From, p_To, p_CC, p_BCC, p_Subject,
            createHtmlAndTextMultipart(p_TextMsg, p_HtmlMsg, p_ImagesRefs, p_ImageCids),
            createAttachments(p_AttachFiles));
    }

    /**
     * Create an HTML MimeMessage from the arguments provided.
     * @param p_From Sender.
     * @param p_To Recipients.
     * @param p_CC Carbon copy recipients.
     * @param p_BCC Blind Carbon copy recipients
     * @param p_Subject Subject of message.
     * @param p_HtmlMsg Html content of message. Refered images by path
     * @param p_ImagesRefs Set of images path to send in message.
     * @param p_ImageCids Set of images full-MIME "Content-ID" (if known, otherwise null)
     * @param p_AttachFiles Set of filenames to attach to message.
     */
    public static MimeMessage createHtmlMail(String p_From,
            String[] p_To, String[] p_CC, String[] p_BCC,
            String p_Subject, String p_HtmlMsg,
            String[] p_ImagesRefs, String[] p_ImageCids, String[] p_AttachFiles)
    throws MessagingException {
        return createMail(p_From, p_To, p_CC, p_BCC,
            p_Subject, createHtmlMultipart(p_HtmlMsg, p_ImagesRefs, p_ImageCids),
            createAttachments(p_AttachFiles));
    }

    /**
     * Create a plain-text MimeBodyPart
     * @param p_Msg Content of body part
     */
    public static MimeBodyPart createPlainTextPart(String p_Msg)
    throws MessagingException {
        // A null message still yields a part, with empty content.
        if(p_Msg==null)
            p_Msg = "";
        MimeBodyPart result = new MimeBodyPart();
        result.setContent(p_Msg, "text/plain; charset=UTF-8; format=flowed");
        return result;
    }

    /**
     * Create a plain-text Multipart
     * @param p_Msg Plain text message
     */
    public static Multipart createPlainTextMultipart(String p_Msg)
    throws MessagingException {
        Multipart result = new MimeMultipart();
        // A null message gives a multipart with no parts, which attachments may fill later.
        if (p_Msg != null) {
            result.addBodyPart(createPlainTextPart(p_Msg));
        }
        return result;
    }

    /**
     * Create a Multipart instance based on an HTML file.
     * <p>
     * <b>Note</b>: Create full-MIME if needed, with referenced images
     * @param p_HtmlFile HTML file to load. It contains references
     *  to (local) images (absolute or relative, e.g "C:\img\foo.jpg", "c:/img/foo.jpg", "/usr/img/foo.jpg",
     *  or "./img/foo.jpg").
     * @see #createHtmlMultipart(String, String[], String[] )
     */
    public static Multipart createHtmlMultipart(File p_HtmlFile)
    throws IOException, MessagingException {
        Object[] parsed = parseHtml(p_HtmlFile);
        return createHtmlMultipart((String)parsed[0], (String[])parsed[1],
            (String[])parsed[2]);
    }

    /**
     * Parse an HTML file.
     * Return an list of 3 elements:
     * <ul>
     * <li>[0] html message - String</li>
     * <li>[1] refrecnced image files - String[]</li>
     * <li>[2] unique image Content-Ids - String[]</li>
     * </ul>
     * @param p_HtmlFile Html file to parse (must not be null)
     */
    private static Object[] parseHtml(File p_HtmlFile) throws IOException {
        if(p_HtmlFile==null)
            throw new IllegalArgumentException("Null File not allowed.");
        // Read the file
        String html = readHtmlFile(p_HtmlFile);
        // Retrieve references to images
        List<int[]> imgRefs = retrieveImageRefs(html);
        if ((imgRefs == null) || (imgRefs.size() == 0)) {
            return new Object[]{html, null, null};
        }
        Set<String> limgPaths = new LinkedHashSet<String>(imgRefs.size());
        for (int i = 0; i < imgRefs.size(); i++) {
            int[] idx = imgRefs.get(i);
            limgPaths.add(html.substring(idx[0], idx[1]));
        }
        // Relative to absolute paths
        File dir = p_HtmlFile.getAbsoluteFile().getParentFile().getCanonicalFile();
        String[] imgPaths = limgPaths.toArray(new String[limgPaths.size()]);
        // Walk a copy of the set backwards while the set itself is changed. A relative path is
        // removed and added back as a canonical absolute path, but only if that file exists.
        // Absolute paths are kept even when missing.
        for (int i = (imgPaths.length - 1); i >= 0; i--) {
            String path = imgPaths[i];
            File fpath = new File(path);
            if (!fpath.isAbsolute()) {
                limgPaths.remove(path);
                try {
                    fpath = (new File(dir, path)).getCanonicalFile();
                    if (fpath.exists())
                        limgPaths.add(fpath.getAbsolutePath());
                } catch (IOException e) {
                   //Ignore it
                }
            }
        }
        // Create full-MIME of the HTML document
        imgPaths = limgPaths.toArray(new String[limgPaths.size()]);
        // The content ids are index-aligned with imgPaths. Both arrays are taken from the same
        // final set order.
        String[] cids = createImageCids(imgPaths);
        // From "file:///foo.jpg" to "cid:foo.jpg"
        html = replaceHtmlImageRefsByCids(
                p_HtmlFile.getAbsoluteFile().getParentFile().getAbsolutePath(),
                html, imgRefs, imgPaths, cids);
        // Return
        return new Object[]{html, imgPaths, cids};
    }

    /**
     * Create a Multipart instance based on an HTML message
     * <p>
     * <b>Note</b>: Create full-MIME if needed, with referenced images
     * @param p_Msg HTML message to load. It may contain references
     *  to images as "cid:foo" or "http://server/foo.jpg" (such images will not be added).
     * @param p_ImagesRefs References (FULL PATHS e.g "/foo/bar/toto.txt") to embedded images to add.
     * @param p_ImageCids Image full-MIME "Content-ID" (if known, otherwise null)
     * @see #createHtmlMultipart(File)
     */
    public static Multipart createHtmlMultipart(String p_Msg,
    		String[] p_ImagesRefs, String[] p_ImageCids)
    throws MessagingException {

        MimeMultipart result = new MimeMultipart("related");
        // Main body part
        result.addBodyPart(createHtmlPart(p_Msg));
        // Images parts
        MimeBodyPart[] imgs = createImagesParts(p_ImagesRefs, p_ImageCids);
        if(imgs!=null) {
            for(MimeBodyPart img : imgs)
                if(img!=null)//missing image file
                    result.addBodyPart(img);
        }
        return result;
    }

    /**
     * Create BodyPart of images to be added to a MIME message (full-MIME)
     * @param p_ImgRefs Images FULL PATH references e.g "/foo/bar/toto.txt"
     * @param p_ImgCids Image full-MIME "Content-ID" (if known, otherwise null)
     */
    public static MimeBodyPart[] createImagesParts(String[] p_ImgRefs, String[] p_ImgCids)
    throws MessagingException {
    	MimeBodyPart[] result = null;
    	if(p_ImgRefs!=null) {
    		// Err?
    		if((p_ImgCids!=null) && (p_ImgCids.length!=p_ImgRefs.length))
    			throw new IllegalArgumentException(
    					"Image content ids has length: " + p_ImgCids.length +
    					", but a length of " + p_ImgRefs.length +
    					" was expected (The number of content ids must be equal to " +
    					"the number of provided images");
    		result = new MimeBodyPart[p_ImgRefs.length];
    		for(int i=0; i<p_ImgRefs.length; ++i) {
    			String sim = p_ImgRefs[i];
    			// A missing file leaves a null entry at its index, so the array keeps the same
    			// indexes as the refs and cids.
    			File file = new File(sim);
    			if (file.exists()) {
    				MimeBodyPart imgBodyPart = new MimeBodyPart();

    				String fname = file.getName();
    				// The subtype is everything after the last dot, so "photo.jpg" gives
    				// "image/jpg". A name with no dot uses the whole name.
    				String ext = fname.substring(fname.lastIndexOf('.') + 1);
    				FileDataSource fds = new FileDataSource(file);
    				imgBodyPart.setDataHandler(new DataHandler(fds));
    				imgBodyPart.setHeader("Content-Type","image/" + ext);
    				// Using the file name as content-id
    				String cid = (p_ImgCids==null) ? null : p_ImgCids[i];
    				if(cid==null)
    					cid = file.getName();
    				// Content ids are passed without angle brackets; the brackets are added only
    				// here.
    				imgBodyPart.setHeader("Content-ID", "<" + cid + ">");
    				imgBodyPart.setDisposition(Part.INLINE);
    				result[i] = imgBodyPart;
    			}
    		}
    	}
    	return result;
    }

    /**
     * Create a MimeBodyPart as HTML.
     * @param p_Msg Arbitrary html message (If required), will be "conformed".
     */
    private static MimeBodyPart createHtmlPart(String p_Msg)
    throws MessagingException {

        MimeBodyPart result = new MimeBodyPart();
        result.setContent(conform2Html(p_Msg), "text/html; charset=UTF-8");
        // The header is set again after setContent, so the stored Content-Type is exactly this
        // value.
        result.setHeader("Content-Type", "text/html; charset=UTF-8");
        return result;
    }

    /**
     * Create a Multipart as HTML AND text (+ images).
     * @param p_TextMsg Plain text message.
     * @param p_HtmlMsg Html message. Arbitrary message, will be "conformed".
     * @param p_ImgRefs Images FULL PATH references e.g "/foo/bar/toto.txt"
     * @param p_ImgCids Image full-MIME "Content-ID" (if known, otherwise null)
     */
    public static Multipart createHtmlAndTextMultipart(String p_TextMsg,
    		String p_HtmlMsg, String[] p_ImgRefs, String[] p_ImgCids)
    throws MessagingException {
        // Layout is related{alternative{text, html}, images...}. The text part comes first,
        // because in multipart/alternative the last part is the preferred one.
        MimeMultipart result = new MimeMultipart("related");
        MimeBodyPart contentRoot = new MimeBodyPart();
        MimeMultipart multipartAlt = new MimeMultipart("alternative");
        multipartAlt.addBodyPart(createPlainTextPart(p_TextMsg));
        multipartAlt.addBodyPart(createHtmlPart(p_HtmlMsg));
        contentRoot.setContent(multipartAlt);
        result.addBodyPart(contentRoot);
        // Images parts
        MimeBodyPart[] imgs = createImagesParts(p_ImgRefs, p_ImgCids);
        if(imgs!=null) {
            for(MimeBodyPart img : imgs)
                if(img!=null)//missing image file
                    result.addBodyPart(img);
        }
        return result;
    }

    /**
     * Create a Multipart instance from a plain text and an HTML file.
     * If textFile is null, then one is built from htmlFile by
     * converting it to text. Any images referenced from the HTML file
     * are added to the MIME message.
     */
    public static Multipart createHtmlAndTextMultipart(File p_TextFile,
            File p_HtmlFile) throws IOException, MessagingException {

        String textMsg = readHtmlFile(p_TextFile);
        Object[] parsed = parseHtml(p_HtmlFile);
        // With no text file, the text is converted from the HTML. If conversion fails, the text
        // stays null and becomes an empty plain-text part.
        if (textMsg==null) {
            HTML2Text h2 = new HTML2Text();
            try {
                textMsg =  h2.convert((String)parsed[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return createHtmlAndTextMultipart(textMsg, (String)parsed[0],
               (String[])parsed[1], (String[])parsed[2]);
    }

    /**
     * Split HTML in 6 parts:
     * <ul>
     * <li>[0] - left-anchor to html start point ("html>")</li>
     * <li>[1] - left-anchor to head start point ("head>")</li>
     * <li>[2] - anchor between "head>" and "body>"</li>
     * <li>[3] - left-anchor to "body>"</li>
     * <li>[4] - text of body part</li>
     * <li>[5] - right-anchor "/html"</li>
     * </ul>
     * null or empty message is allowed: a default HTML document is created.
     * <p>
     * <b>Notes</b>:
     * <ul>
     * <li>the left anchors are not conformed to US-ASCII (valid HTML).</li>
     * <li>case insensitive, always return the anchors ("head>" always +"head>")</li>
     * <li>anchors "/head" and "/body" are default printed with "</", not "< /".</li>
     * </ul>
     * </p>
     */
    public static String[] splitHtmlParts(String p_Value) throws MessagingException {
        try {
            if(p_Value==null)
                p_Value = "";
            p_Value = p_Value.trim();
            // Basic checks
            if(p_Value.equalsIgnoreCase("<html/>") || p_Value.equalsIgnoreCase("<body/>"))//valid
                p_Value = "";
            // Tags are searched in a lower-cased copy, while the returned pieces are cut from the
            // original, so the text keeps its case. Any index error is reported as a
            // MessagingException.
            String value = p_Value.toLowerCase();
            // Html
            int htmlStart = value.indexOf("<html>");
            if(htmlStart>=0)
                htmlStart = htmlStart+6;
            else
                htmlStart = 0;
            // Head start
            String html2head = ""; //html part before head (unlikely used)
            int headStart = value.indexOf("<head>");
            if(headStart>=0) {
                html2head = p_Value.substring(htmlStart, headStart);
                headStart = headStart+6;
            } else
                headStart = htmlStart;
            // Head end
            String head = ""; //content of head < 1st child (unlikely used)
            int headEnd = value.indexOf("</head>");
            if(headEnd>=0) {
                head = p_Value.substring(headStart, headEnd);
                headEnd = headEnd+7;
            } else
                headEnd = headStart;
            int allHead = value.indexOf("<head/>");
            if(allHead>=0)
                headEnd = allHead + 7;
            // Body
            String head2body = "";//html part between head and body (unlikely used)
            String body = "";//message boby
            // Bodty start
            int bodyStart =0;
            String bodyTag = "<body>";
            int startOfBodyTag = value.indexOf("<body>");
            if(startOfBodyTag>=0) {
                head2body = p_Value.substring(headEnd, startOfBodyTag);
                bodyStart = startOfBodyTag+6;
            } else {
            	//Looking for generic body tag (e.g <body onload=...>)
                startOfBodyTag = value.indexOf("<body");
                if (startOfBodyTag >= 0) {
                	int pos = value.indexOf('>', startOfBodyTag);
                    head2body = p_Value.substring(headEnd, startOfBodyTag);
                    // A body tag with attributes is returned as written, up to and including its
                    // '>', so conform2Html keeps attributes such as onload.
                    bodyTag = p_Value.substring(startOfBodyTag, pos+1);
                    bodyStart = pos+1;
                } else {
            		bodyStart = headEnd;
            	}
            }
            // Body end
            int bodyEnd; //body end
            int allBody;
            bodyEnd = value.lastIndexOf("</body>");
            allBody = value.lastIndexOf("<body/>");
            if(allBody>=0)
                bodyEnd = allBody+7;
            int htmlEnd = value.indexOf("</html>");
            if(bodyEnd>=0) {
                body = p_Value.substring(bodyStart, bodyEnd);
                bodyEnd = bodyEnd+7;
            } else {
            	// Without a closing body tag, the body runs to "</html>", or to the end of the
            	// text.
            	bodyEnd = (htmlEnd>=0) ? htmlEnd : p_Value.length();
            	body = p_Value.substring(bodyStart, bodyEnd);
            }
            // Html end
            String body2Html = ""; //html part after body (unlikely used)
            if(htmlEnd>=0)
                body2Html = p_Value.substring(bodyEnd, htmlEnd);
            else
                htmlEnd = p_Value.length();
            return new String[]{html2head, head, head2body, bodyTag, body,  body2Html};
        } catch (Exception e) {
            throw new MessagingException("Invalid HTML document: " + p_Value, e);
        }
    }

    /**
     * Return a conformed HTML document as String (package-wide).
     */
    static String conform2Html(String p_Value) throws MessagingException {
        try {
            String[] parts = splitHtmlParts(p_Value);
            StringBuffer result = new StringBuffer(p_Value.length());
            // Rebuild a full document from the six pieces. Example: "Hello" becomes
            // "<html><head></head><body>Hello</body></html>".
            result.append("<html>").append(parts[0])
                  .append("<head>").append(parts[1]).append("</head>")
                  .append(parts[2]).append(parts[3]).append(parts[4])
                  .append("</body>").append(parts[5])
                  .append("</html>");
            return result.toString();
        } catch (MessagingException e) {
            throw e;
        } catch (Exception e) {
            throw new MessagingException("Invalid HTML document: " + p_Value, e);
        }
    }

    /**
     * Create a unique content-id from the referenced images.
     * The result is full-MIME without right-end '>' and left-end '<'.
     * ContentIds has length equals to p_ImgPaths.length.
     * Returns null if p_ImgPaths is null.
     */
    public static String[] createImageCids(String[] p_ImgPaths)
    throws IOException {
        if(p_ImgPaths==null)
            return null;
        String[] result = new String[p_ImgPaths.length];
        Set<String> names = new HashSet<String>(p_ImgPaths.length);
        for(int i=0; i<p_ImgPaths.length; ++i) {
            File img = new File(p_ImgPaths[i]);//abs path
            String name = img.getName();
            if (names.contains(name)) {//two (or more) images with same name (e.g /path1/aFile, /path2/aFile, ..)
                // Just prefix a hex-encoded hash of the canonical path
                String hash = "" + img.getCanonicalFile().getAbsolutePath().hashCode();
                hash = hexEncode(hash.getBytes("UTF-8"));
                name = hash + name;
            }
            names.add(name);
            result[i] = name;
        }
        return result;
    }
    private static final char[] c_Digits = {
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    //
    /**
     * Returns a string of the hex chars of the argument.
     * For example, if the argument is [15, 10,-112], the
     * result is "0f0a90";
     */
    static String hexEncode(byte[] p_Bytes) {
        char[] chars = new char[p_Bytes.length*2];
        for (int i=0; i<p_Bytes.length; i++) {
           // get top 4 bits
           chars[i*2]   = c_Digits[(p_Bytes[i] >>> 4) & 0xF];
           // get bottom 4 bits
           chars[i*2+1] = c_Digits[p_Bytes[i] & 0xF];
        }
        return new String(chars);
    }
    //
    //Maximum size of text,html file by pieces
    private static final int MAX_BUFFER_SIZE = 500000;
    /**
     * Read a text file (implicit charset, i.e utf-8, unless a meta charset is declared).
     */
    static String readHtmlFile(File p_File) throws IOException {
        // A null file gives null, not an empty string. createHtmlAndTextMultipart relies on this
        // to build the text from the HTML.
        if(p_File==null)
            return null;
        InputStream in = new FileInputStream(p_File);
        try {
        	//Try to avoid OOME
        	int size = (int)p_File.length();
        	in = new BufferedInputStream(in);
        	// The whole file is held in memory at its full length. Each read asks for at most
        	// MAX_BUFFER_SIZE bytes, and the loop stops early at end of stream.
        	byte[] data = new byte[size];//OOME
        	int written = 0;
        	while(size>0) {
        		int bufferSize = size<MAX_BUFFER_SIZE ? size : MAX_BUFFER_SIZE;
        		int currentRead = in.read(data, written, bufferSize);
                if (currentRead < 0)
                	break;
                written += currentRead;
        		size-=currentRead;
        	}
            //Look up if a charset is provided (HTML 4 consideration), use it
            //as default charset
        	String charset = null;
        	// This lower-cased UTF-8 copy is only used to find a meta charset. The returned text
        	// is decoded from the original bytes with that charset, or with UTF-8 if none is
        	// found.
        	String result = new String(data, "UTF-8").toLowerCase().replace('\'', '\"');//important
        	int pos = result.indexOf("<meta");
        	if(pos>0) {
        		int pos2 = result.indexOf('>', pos);
        		if(pos2>0) {
        			//Look for an attribute named "charset"
	        		String meta = result.substring(pos+6, pos2);
	        		pos = meta.indexOf("charset");
	        		if(pos>=0) {
	        			//Find next '='
	        			pos = meta.indexOf('=', pos);
	        			if(pos>0) {
	        				//then skip " and spaces
	        				pos++;//skip '='
	        				while (pos<meta.length() && (meta.charAt(pos)==' ' || meta.charAt(pos)=='\"'))
	        					pos++;
	        				if (pos<meta.length()) {
	        					String chset = meta.substring(pos, meta.length());
	        					//Find last '"'
	        					pos = chset.indexOf('\"');
	        					// Without a closing quote the charset stays null and UTF-8 is
	        					// used. An unknown charset name makes the final decode throw
	        					// UnsupportedEncodingException.
	        					charset = pos>0 ? chset.substring(0, pos).toUpperCase() : null;//may still be nul
	        				}
	        			}
	        		}
        		}
        	}
            if(charset==null)
            	charset = "UTF-8";
        	return new String(data, charset);
        } finally {
           if (in != null)//
               try{in.close();}catch(IOException e){/*Do nothing*/}
        }
    }

    /**
     * Scan for image references (src=) in the p_HtmlFile text.
     * Returns a unique array of images files referenced by the given html file.
     * o returns an empty array instead of null
     */
    public static File[] retrieveFileImageRefs(File p_HtmlFile) throws IOException {
        File[] result = new File[0];
        if(p_HtmlFile==null || !p_HtmlFile.isFile())
            return result;
        String html = readHtmlFile(p_HtmlFile);
        List<int[]> imgRefs = retrieveImageRefs(html);
        if (imgRefs == null || imgRefs.size() == 0)
            return result;
        result = new File[imgRefs.size()];
        Set<File> refs = new HashSet<File>(imgRefs.size());
        int count = 0;
        for(int i=0; i<imgRefs.size(); ++i) {
            int[] idx = imgRefs.get(i);
            String fname = html.substring(idx[0], idx[1]);
            File img = new File(fname);
            // Relative references resolve against the HTML file's directory.
            img = img.isAbsolute() ? img : new File(p_HtmlFile.getParentFile(), fname);
            // Duplicates are detected by File equality, which compares paths as written, not
            // canonical paths.
            if(refs.contains(img))
                continue;
            refs.add(img);
            result[count++] = img;
        }
        // Shrink the array when duplicates were skipped, so no null entries remain.
        if(count<result.length) {
            File[] tmp = new File[count];
            System.arraycopy(result, 0, tmp, 0, count);
            result = tmp;
        }
        return result;
    }
    /**
     * Scan for image references in the p_HtmlMessage text.
     * Returns an unsorted collection of arrays of style:<br>
     * a[0] : starting index of referred source<br>
     * a[1] : ending index of referred source (exclusive)<br>
     * An empty list is returned if nothing is found.
     * <br><br>
     * Note: only src= references are supported
     */
    static List<int[]> retrieveImageRefs(String p_HtmlMessage) {
    	List<int[]> result = new ArrayList<int[]>();
        if(p_HtmlMessage==null)
            return result;
        // Matching runs on a lower-cased copy with single quotes turned into double quotes, so
        // SRC='x' and src="x" are both found. The offsets are then applied to the original,
        // unchanged text.
        String html = p_HtmlMessage.toLowerCase();
        html = html.replace('\'', '\"');//important
        int startImg = 0;
        int endImg = startImg;
        while(startImg<p_HtmlMessage.length()) {
	        startImg = html.indexOf("<img", startImg);
	        endImg = startImg>=0 ? html.indexOf('>', startImg) : p_HtmlMessage.length();
	        if(startImg>=0 && endImg>=0) {
	            // Worked example: for `<img src="a.png">` at offset 0, imageTag is `src="a.png"`,
	            // with its quotes at 4 and 10. The stored range is {10, 15}, which is exactly
	            // "a.png" in the original. An empty src="" gives no entry.
	            String imageTag = html.substring(startImg+5, endImg);//skip <img + space
	            int srcStart = imageTag.indexOf("src");
	            int srcEnd = srcStart;
	            if(srcStart>=0) {
	            	srcStart = imageTag.indexOf('=', srcStart+3);
	            	if(srcStart>0) {
	                	srcStart = imageTag.indexOf('"', srcStart+1);
	                	if(srcStart>0) {
	                		srcEnd = imageTag.indexOf('"', srcStart+1);
	                		if(srcEnd>0)//may be src="" ,= empty path
	                			result.add(new int[]{(startImg+5)+srcStart+1, (startImg+5)+srcEnd});//set back to original index
	                	}
	              }
	           }
	       } else
	           endImg = p_HtmlMessage.length();
	       // Move one past the '>' just handled. When no "<img" remains, endImg is the text
	       // length, so the loop stops.
	       startImg = endImg+1;//skip '>'
        }
        return result;
    }

    /**
     * Replace file references in an HTML message by Content-Ids.
     */
    public static String replaceHtmlImageRefsByCids(String p_BasePath, String p_HtmlMessage,
            String[] p_ImagePaths, String[] p_ImageCids) throws IOException {
        return replaceHtmlImageRefsByCids(p_BasePath,
                p_HtmlMessage, null, p_ImagePaths, p_ImageCids);
    }

    private static String replaceHtmlImageRefsByCids(String p_BasePath, String p_HtmlMessage,
            List<int[]> p_ImageRefs, String[] p_ImagePaths, String[] p_ImageCids)
            throws IOException {
        if (p_HtmlMessage==null || p_ImagePaths==null || p_ImagePaths.length == 0)
            return p_HtmlMessage;
        // Every image path needs a content id at the same index, because path i is replaced by
        // "cid:" + cid i.
        if((p_ImageCids==null) || (p_ImageCids.length!=p_ImagePaths.length))
            throw new IllegalArgumentException(
                "Image content ids has length: " + ((p_ImageCids==null) ? 0 : p_ImageCids.length) +
                ", but a length of " + p_ImagePaths.length +
                " was expected (The number of content ids must be equal to " +
                "the number of provided images");
        // Building map with images files as key (just once) , cid as value
        Map<File, String> img2Name = new HashMap<File, String>(p_ImagePaths.length);
        for(int i=0; i<p_ImagePaths.length; ++i) {
        	File imgRef = new File(p_ImagePaths[i]);
        	// Keys are canonical files only when a base path is given, so that they match the
        	// canonical lookups below. Without a base path, both sides use the raw path as
        	// written.
        	img2Name.put((p_BasePath==null) ? imgRef : imgRef.getCanonicalFile(), p_ImageCids[i]);
        }
        List<int[]> imageRefs = (p_ImageRefs!=null) ? p_ImageRefs :
            retrieveImageRefs(p_HtmlMessage);
        if(imageRefs.size()>0) {
        	// Have to do from last to first, because the length may change
        	// We can also use a string-buffer..
        	for(int i=imageRefs.size()-1; i>=0; --i) {
        		int[] idx = imageRefs.get(i);
        		String before = p_HtmlMessage.substring(0, idx[0]);
        		String imageSrc = p_HtmlMessage.substring(idx[0], idx[1]);
        		String after = p_HtmlMessage.substring(idx[1]);
        		try {
            		File image = new File(imageSrc);
            		if((p_BasePath!=null) && !image.isAbsolute())
            			image = new File(p_BasePath, imageSrc);
            		if(p_BasePath!=null)
            			image = image.getCanonicalFile();
            		// A reference with no matching image, or one whose canonical path cannot be
            		// resolved, is left in the HTML unchanged.
            		String ref = img2Name.get(image);
            		if(ref!=null)
            			p_HtmlMessage = before + "cid:" + ref + after;
        		} catch (IOException e) {
                   //Ignore it
                }
        	}
        }
        return p_HtmlMessage;
    }

    /**
     * Create a MimeMessage from the arguments provided.
     * @param p_From Sender.
     * @param p_To   Recipients.
     * @param p_CC   Carbon copy recipients.
     * @param p_BCC  Blind Carbon copy recipients.
     * @param p_Subject Subject of message.
     * @param p_Multipart Content of message.
     * @param p_Attachments Attachments of the message.
     */
    public static MimeMessage createMail(String p_From, String[] p_To,
            String[] p_CC, String[] p_BCC, String p_Subject,
            Multipart p_Multipart, BodyPart[] p_Attachments)
    throws MessagingException {
        // Uses the shared default session with empty properties.
        MimeMessage mail = new MimeMessage(
            Session.getDefaultInstance(new Properties()));
        mail.setSubject((p_Subject==null) ? "" : p_Subject);
        // Set sender
        mail.setFrom(new InternetAddress(p_From));
        // Set receipient
        InternetAddress[] to = new InternetAddress[p_To.length];//assume at least 1
        for(int i=0; i<p_To.length; ++i)
            to[i] = new InternetAddress(p_To[i]);
        mail.setRecipients(Message.RecipientType.TO, to);
        // Set carbon-receipient
        if(p_CC!=null) {
            InternetAddress[] cc= new InternetAddress[p_CC.length];//assume at least 1
            for(int i=0; i<p_CC.length; ++i)
                cc[i] = new InternetAddress(p_CC[i]);
            mail.setRecipients(Message.RecipientType.CC, cc);
        }
        // Set blind-carbon-receipient
        if(p_BCC!=null) {
            InternetAddress[] bcc= new InternetAddress[p_BCC.length];//assume at least 1
            for(int i=0; i<p_BCC.length; ++i)
                bcc[i] = new InternetAddress(p_BCC[i]);
            mail.setRecipients(Message.RecipientType.BCC, bcc);
        }
        int len = (p_Attachments==null) ? 0 : p_Attachments.length;
        // Attachments are appended to the caller's multipart, which is changed in place.
        for(int i=0; i<len; ++i)
            p_Multipart.addBodyPart(p_Attachments[i]);
        mail.setContent(p_Multipart);
        mail.setSentDate(new Date());
        return mail;
    }

    //
    //ETF RENDERING HELPERS
    //
    /**
     * Render a JavaMail message from a list{T} notifs.
     * See com.valrinex.mail.renderer.Renderer, VTMailRenderer
     * @param p_Mail Output JavaMail message,
     * @param p_Notifs Input object (of list{WorkflowInstance} type (etf tool))
     * @param p_HtmlReport Html template (html-velocity).
     * @param p_TextReport Plain-text template (text-velocity).
     * @param p_EtfReport Plain-text template (etf-velocity).
     */
    public static <T> void renderNotification(MimeMessage p_Mail,
    		T p_Notifs, String p_HtmlReport, String p_TextReport, String p_EtfReport)
    throws Exception {
    	Renderer<T> render = new Renderer.Default<T>();
     	render.process(p_Mail,
    		new MailRendererImpl<T>(
    		         new VTMailRenderer<T>(new VTMailRenderer.Config(p_HtmlReport, p_TextReport, p_EtfReport)), null),
    		         p_Notifs);
    }

    /**
     * Render a template (etf-velocity) as String from a list{T} notifs.
     * See com.valrinex.mail.renderer.Renderer, VTMailRenderer
     * @param p_Notifs Input object (of list{WorkflowInstance} type (etf tool))
     * @param p_Template String "path" to a template (etf velocity).
     */
    public static <T> String renderSimpleText(T p_Notifs,
    		String p_Template) throws Exception {
    	VTMailRenderer<T> vtRenderer = new VTMailRenderer<T>();
    	return vtRenderer.getRenderedText(p_Template, p_Notifs);
    }

    /**
     * Render a HTML message (assume UTF-8)
     * @param p_HtmlMessage HTML message, with ETF'ables instructions e.g "&#64;{s3uuid}"
     * @param p_Notifications Input object (of list{WorkflowInstance} type (etf tool))
     * @param p_HtmlTemplate HTML message template (html-velocity).
     */
    public static <T> String render2Html(String p_HtmlMessage, T p_Notifications,
    		String p_HtmlTemplate) throws Exception {
        if(p_HtmlMessage==null)
            p_HtmlMessage = "";
    	//Create a minimalist MIME for HTML
        MimeBodyPart html = createHtmlPart(p_HtmlMessage);
    	//Create an ETF renderer for html input message
    	MailPartRenderer<T> mpr =
    		new VTMailRenderer<T>(new VTMailRenderer.Config(p_HtmlTemplate, null, null));
    	//Render it
    	MessageFragment fragment = MessageFragmentHelper.newFragment(null, html);
    	mpr.render(fragment, p_Notifications);
    	//Return result
    	return (String)((MimeBodyPart) fragment.getFragment()).getContent();
    }

    /**
     * Render a plain-text message
     * @param p_TextMessage Text message, with ETF'ables instructions e.g "&#64;{s3uuid}"
     * @param p_Notifications Input object (of list{WorkflowInstance} type (etf tool))
     * @param p_TextTemplate TEXT message template (text-velocity).
     */
    public static <T> String render2Text(String p_TextMessage, T p_Notifications,
    		String p_TextTemplate) throws Exception {
        if(p_TextMessage==null)
        	p_TextMessage = "";
    	//Create a minimalist MIME for TEXT
        MimeBodyPart text = createPlainTextPart(p_TextMessage);
    	//Create an ETF renderer for text input message
    	MailPartRenderer<T> mpr =
    		new VTMailRenderer<T>(new VTMailRenderer.Config(null, p_TextTemplate, null));
       	//Render it
    	MessageFragment fragment = MessageFragmentHelper.newFragment(null, text);
    	mpr.render(fragment, p_Notifications);
    	//Return result
    	return (String)((MimeBodyPart) fragment.getFragment()).getContent();
    }
    //
    // Helpers dump-methods
    //
    /**
     * Dump an object, prefix white-spaces by inc number of characters.
     */
    static void println(int p_Inc, Object p_Msg) {
        StringBuffer buf = new StringBuffer();
        // Indent by p_Inc spaces to show nesting depth.
        for(int i=0; i<p_Inc; ++i)
            buf.append(' ');
        buf.append(p_Msg);
        System.out.println(buf.toString());
    }
    /**
     * Dump a fully-MIME message.
     */
    static void dump(MimeMessage p_Message)
    throws Exception {
        int inc = 0;
        if(p_Message==null) {
            println(inc, "null");
            return;
        }
        println(inc, "Message: " + p_Message.getContentType());
        inc +=2;
        Object c = p_Message.getContent();
        if(c instanceof MimeMultipart)
            dumpMultiPart(inc, (MimeMultipart)c);
        else
            println(inc, c);
    }
    /**
     * Dump msg-parts of a multipart object.
     */
    static void dumpMultiPart(int inc, MimeMultipart mp)
    throws Exception {
        println(inc, "multipart - type: " + mp.getContentType()
            + ", count: " + mp.getCount());
        int count= mp.getCount();
        inc += 2;
        for(int i=0; i<count; ++i) {
            BodyPart part = mp.getBodyPart(i);
            println(inc, "part: " + part.getClass()+", "
                    + part.getContentType() + ", "
                    + part.getContent().getClass());
        }
    }
    /**
     * Create a MIME body part from an array of files.
     */
    static MimeBodyPart[] createAttachments(String[] p_AttachFiles)
    throws MessagingException {
        int len = (p_AttachFiles==null) ? 0 : p_AttachFiles.length;
        List<MimeBodyPart> result = new ArrayList<MimeBodyPart>(len);
        for(int i=0; i<len; ++i) {
            File f = new File(p_AttachFiles[i]);
            // Files that do not exist are skipped silently. The result is empty, never null, for
            // null input.
            if(f.exists())
                result.add(createAttachment(f));
        }
        return result.toArray(new MimeBodyPart[result.size()]);
    }
    /**
     * Create MIME body part from a file.
     */
    static MimeBodyPart createAttachment(File p_File)
    throws MessagingException {
        MimeBodyPart attach = new MimeBodyPart();
        DataSource source = new FileDataSource(p_File);
        attach.setDataHandler(new DataHandler(source));
        // Use the last path segment as file name
        int lastSlash = p_File.getAbsolutePath().lastIndexOf(File.separatorChar);
        // Only the last path segment is sent as the attachment's file name.
        String attachName = p_File.getAbsolutePath().substring(lastSlash + 1);
        attach.setFileName(attachName);
        // The transfer encoding is chosen by MimeUtility from the file's data.
        String encoding = MimeUtility.getEncoding(source);
        attach.setHeader("Content-Transfer-Encoding", encoding);
        return attach;
    }
    /**
     * Returns the length of the attachment (body part) built from a file
     * @param p_File File to attach
     * @return Size of attachment, or -1 on error
     */
    public static long getAttachmentSize(File p_File) {
        try {
            MimeBodyPart attach = createAttachment(p_File);
            // Measures the attachment exactly as it would be written into a mail.
            return getSize(attach);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        // Reached only after an I/O or MIME error, which is printed.
        return -1;
    }
}
