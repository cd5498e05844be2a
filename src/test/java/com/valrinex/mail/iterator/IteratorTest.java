/*
 * Checks the iterator package over a small mixed multipart, built fresh by mail() for each use.
 * walk renders each fragment as its text, or * when the content is not a String, tagged F or L
 * when MessageFragmentHelper marks it first or last. That turns the order and the markers into one
 * comparable string. The other tests cover text type resolution, RFC 2231 parameter reading, file
 * names and error texts looked up by code.
 */
package com.valrinex.mail.iterator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valrinex.mail.Errors;
import com.valrinex.mail.Helper;
import com.valrinex.mail.RFC2231Helper;
import com.valrinex.mail.filters.MimeTypeResolver;
import com.valrinex.mail.filters.TextMimeTypeResolver;
import com.valrinex.mail.filters.bodypart.BodyPartFilter;
import com.valrinex.mail.filters.bodypart.TextBodyFilter;

import java.io.ByteArrayInputStream;
import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.ParameterList;

import org.junit.Test;

/**
 * Walks MIME trees, resolves text types, reads header parameters and error texts.
 */
public class IteratorTest
{
    /**
     * Sets the Content-Type header after setText, so the given type and charset replace the ones
     * setText chose.
     */
    private static MimeBodyPart text(String p_Text, String p_Type) throws Exception
    {
        MimeBodyPart part = new MimeBodyPart();
        part.setText(p_Text);
        part.setHeader("Content-Type", p_Type);
        return part;
    }

    /**
     * Copies the multipart's own Content-Type, with its subtype and boundary, onto the wrapping
     * part.
     */
    private static MimeBodyPart wrap(Multipart p_Multipart) throws Exception
    {
        MimeBodyPart part = new MimeBodyPart();
        part.setContent(p_Multipart);
        part.setHeader("Content-Type", p_Multipart.getContentType());
        return part;
    }

    /** mixed{ alternative{ plain "a", html "b" }, plain "c", plain attachment "d" } */
    private static MimeMultipart mail() throws Exception
    {
        MimeMultipart alternative = new MimeMultipart("alternative");
        alternative.addBodyPart(text("a", "text/plain; charset=us-ascii"));
        alternative.addBodyPart(text("b", "text/html; charset=us-ascii"));
        MimeMultipart mixed = new MimeMultipart();
        mixed.addBodyPart(wrap(alternative));
        mixed.addBodyPart(text("c", "text/plain; charset=us-ascii"));
        MimeBodyPart attachment = text("d", "text/plain; charset=us-ascii");
        attachment.setFileName("d.txt");
        mixed.addBodyPart(attachment);
        return mixed;
    }

    private static String walk(MimePartIterator p_Iterator) throws Exception
    {
        StringBuffer result = new StringBuffer();
        while (p_Iterator.hasNextFragment())
        {
            MessageFragment fragment = p_Iterator.nextFragment();
            Object content = ((BodyPart) fragment.getFragment()).getContent();
            // A part whose content is a multipart or message shows as *, so containers can be seen
            // in the sequence.
            result.append(content instanceof String ? content : "*")
                  .append(MessageFragmentHelper.isFirst(fragment) ? "F" : "")
                  .append(MessageFragmentHelper.isLast(fragment) ? "L" : "").append(' ');
        }
        return result.toString().trim();
    }

    @Test
    public void textPartsComeInOrderWithFirstAndLastOfTheirType() throws Exception
    {
        MimeMultipart mixed = mail();
        MimePartIterator iterator = new MimeMultipartIterator(new TextMimeTypeResolver(null));
        iterator.initIterator(mixed, new TextBodyFilter());
        // The text filter leaves out the attachment d. The alternative is descended into, so a and
        // b come before c.
        assertEquals("aF bFL c", walk(iterator));
        // The root fragment is the multipart passed to initIterator, whose default subtype is
        // mixed.
        assertTrue(iterator.getRootFragment().isMimeType("multipart/mixed"));
    }

    @Test
    public void bodyPartIteratorDescendsOnlyIntoAcceptedParts() throws Exception
    {
        BodyPartFilter all = new BodyPartFilter()
        {
            public boolean accept(BodyPart p_Part)
            {
                return true;
            }
        };
        // With an accept-all filter, the wrapping part of the alternative is yielded as * before
        // its children, and the attachment d is yielded too.
        MimePartIterator iterator = new MimeBodyPartIterator(false);
        iterator.initIterator(mail(), all);
        assertEquals("*FL aF bFL c dL", walk(iterator));
        // TextBodyFilter rejects the multipart wrapper, so its children are never visited; it also
        // rejects the attachment, leaving only c.
        iterator.initIterator(mail(), new TextBodyFilter());
        assertEquals("cF", walk(iterator));

        MimeMultipart forward = new MimeMultipart();
        MimeBodyPart message = new MimeBodyPart();
        // Wraps a parsed message as a message/rfc822 part. An iterator built with true yields it
        // as one fragment, and one built with false yields nothing, both with a null filter.
        message.setContent(new MimeMessage(Session.getInstance(System.getProperties()),
            new ByteArrayInputStream("Subject: fwd\r\n\r\nbody\r\n".getBytes("US-ASCII"))), "message/rfc822");
        forward.addBodyPart(message);
        iterator = new MimeBodyPartIterator(true);
        iterator.initIterator(forward, null);
        assertEquals("*FL", walk(iterator));
        iterator = new MimeBodyPartIterator(false);
        iterator.initIterator(forward, null);
        assertFalse(iterator.hasNextFragment());
    }

    @Test
    public void anAcceptedTextPartOfAnUnknownTypeFailsWithCode600() throws Exception
    {
        MimeMultipart multipart = new MimeMultipart();
        multipart.addBodyPart(text("x", "text/x-unknown"));
        try
        {
            // A text part that is accepted but whose type the resolver cannot map already fails
            // inside initIterator, with the text of error 600.
            new MimeMultipartIterator(new TextMimeTypeResolver(null)).initIterator(multipart, new TextBodyFilter());
            fail("an unknown text type was accepted");
        }
        catch (Exception e)
        {
            assertEquals("Unsupported MIME type: text/x-unknown", e.getMessage());
            // Errors.get accepts the parameter on its own as well as an Object array, and both
            // format the same pattern.
            assertEquals(e.getMessage(), Errors.get(600, "text/x-unknown"));
        }
        assertEquals("Unexpected error", Errors.get(Errors.UNEXPECTED));
        assertEquals("Unsupported MIME type: a", Errors.get(600, new Object[] { "a" }));
    }

    @Test
    public void textTypesResolveAndExtraSubtypesBecomePlainText() throws Exception
    {
        // text/x-log is registered as an extra type. It resolves to text/plain while the part's
        // content reads unchanged, and unlisted text subtypes and non-text types resolve to null.
        MimeTypeResolver resolver = new TextMimeTypeResolver(new String[] { "text/x-log" });
        assertEquals("text/plain", resolver.resolve(text("a", "text/plain; charset=us-ascii")).getBaseType());
        assertEquals("text/html", resolver.resolve(text("a", "text/html")).getBaseType());
        // The type comparison ignores case.
        assertEquals("text/html", resolver.resolve(text("a", "Text/HTML")).getBaseType());
        assertEquals("text/enriched", resolver.resolve(text("a", "text/enriched")).getBaseType());
        assertEquals("text/richtext", resolver.resolve(text("a", "text/richtext")).getBaseType());
        MimeBodyPart log = text("a", "text/x-log; charset=us-ascii");
        assertEquals("text/plain", resolver.resolve(log).getBaseType());
        assertEquals("a", log.getContent());
        assertNull(resolver.resolve(text("a", "text/x-other")));
        assertNull(resolver.resolve(text("a", "image/gif")));
    }

    /** Parameters as JavaMail hands them on when it does not decode them itself (mail.mime.decodeparameters=false). */
    private static ParameterList raw(final String... p_Pairs)
    {
        // Overrides only get, so the helper sees raw names such as name*, name*0 and name*1*
        // exactly as listed. Arguments alternate name and value.
        return new ParameterList()
        {
            public String get(String p_Name)
            {
                for (int i = 0; i < p_Pairs.length; i += 2)
                    if (p_Pairs[i].equals(p_Name))
                        return p_Pairs[i + 1];
                return null;
            }
        };
    }

    @Test
    public void parametersAreReadInEveryRfc2231Form() throws Exception
    {
        // When both a plain name and name* are present, the plain value is returned.
        assertEquals("a b", RFC2231Helper.getParameter(raw("name", "a b", "name*", "x'y'z"), "name"));
        // name* is charset, language and value separated by quotes, with percent escapes decoded
        // in that charset. An empty charset still decodes, and + stays a literal plus, not a
        // space.
        assertEquals("caf\u00e9 b", RFC2231Helper.getParameter(raw("name*", "iso-8859-1'fr'caf%E9%20b"), "name"));
        assertEquals("a b", RFC2231Helper.getParameter(raw("name*", "''a%20b"), "name"));
        assertEquals("C++ notes", RFC2231Helper.getParameter(raw("name*", "utf-8''C++%20notes"), "name"));
        // Continuations name*0, name*1 and so on are joined in order and stop at the first gap, so
        // name*4 is ignored because name*3 is missing.
        assertEquals("abc", RFC2231Helper.getParameter(raw("name*0", "a", "name*1", "b", "name*2", "c", "name*4", "e"), "name"));
        // Segments ending in * are percent-decoded using the charset from segment 0, while the
        // unstarred name*2 keeps %25 literally.
        assertEquals("a b%", RFC2231Helper.getParameter(raw("name*0*", "us-ascii''a", "name*1*", "%20b", "name*2", "%25"), "name"));
        assertNull(RFC2231Helper.getParameter(raw("charset", "us-ascii"), "name"));
        // A real ContentType without the parameter also yields null.
        assertNull(RFC2231Helper.getParameter(new ContentType("text/plain"), "name"));
        try
        {
            // An extended value without the two quote separators is rejected with
            // IllegalArgumentException.
            RFC2231Helper.getParameter(raw("name*", "nocharset"), "name");
            fail("a value without charset was read");
        }
        catch (IllegalArgumentException expected)
        {
        }
    }

    @Test
    public void fileNamesComeFromTheDispositionThenTheType() throws Exception
    {
        MimeBodyPart part = text("a", "text/plain; name=type.txt");
        // Without a disposition, the name parameter of Content-Type gives the file name. A
        // disposition filename, here RFC 2231 encoded, takes precedence over it.
        assertEquals("type.txt", Helper.getFileName(part));
        part.setHeader("Content-Disposition", "attachment; filename*=utf-8''%C3%A9.txt");
        assertEquals("\u00e9.txt", Helper.getFileName(part));
        part.setHeader("Content-Disposition", "inline");
        part.setHeader("Content-Type", "text/plain; name=\"broken");
        // The inline disposition has no filename, and the unterminated quote makes the type
        // unreadable, so getFileName returns null instead of throwing.
        assertNull(Helper.getFileName(part));
        // TextBodyFilter accepts an HTML part as well as plain text.
        assertTrue(new TextBodyFilter().accept(text("a", "text/html")));
    }
}
