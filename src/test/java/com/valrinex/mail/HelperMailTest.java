/*
 * Builds mails with Helper's factory methods and inspects the MIME trees that result. The cases
 * are plain text with attachments, HTML with embedded images as a multipart of the page followed
 * by image parts, and HTML plus text as an alternative nested in the first part of that multipart.
 * Mails made from HTML files on disk are covered too. Each test writes its inputs into a JUnit
 * TemporaryFolder, so files disappear after every test and relative image paths resolve inside
 * that folder. Sizes are checked against the bytes that writeTo really produces.
 */
package com.valrinex.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Builds mails through Helper: plain text, HTML, HTML + text, from HTML files, and their sizes.
 */
public class HelperMailTest
{
    private static final String[] TO = { "to@example.org" };

    @Rule
    public TemporaryFolder m_Folder = new TemporaryFolder();

    /**
     * Writes p_Data under the temporary folder and creates any missing parent folders first, so
     * names such as img/pic.gif work.
     */
    private File file(String p_Name, byte[] p_Data) throws Exception
    {
        File file = new File(m_Folder.getRoot(), p_Name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), p_Data);
        return file;
    }

    private static String content(Multipart p_Multipart, int p_Index) throws Exception
    {
        // Casts to String, so it is only usable on parts whose content JavaMail hands back as
        // text.
        return (String) p_Multipart.getBodyPart(p_Index).getContent();
    }

    @Test
    public void plainTextMailHasRecipientsTextAndExistingAttachments() throws Exception
    {
        File attached = file("a.txt", "data".getBytes("UTF-8"));
        // The second attachment path does not exist. The mail is still built, and the count below
        // expects that path to be dropped, leaving the body and a.txt.
        MimeMessage mail = Helper.createPlainTextMail("from@example.org", TO, new String[] { "cc@example.org" },
            new String[] { "bcc@example.org" }, "Subject", "Body", new String[] { attached.getPath(), "/no/such/file" });
        assertEquals(new InternetAddress("cc@example.org"), mail.getRecipients(Message.RecipientType.CC)[0]);
        assertEquals(new InternetAddress("bcc@example.org"), mail.getRecipients(Message.RecipientType.BCC)[0]);
        assertEquals(TO[0], mail.getRecipients(Message.RecipientType.TO)[0].toString());
        Multipart content = (Multipart) mail.getContent();
        assertEquals(2, content.getCount());
        assertEquals("Body", content(content, 0));
        assertEquals("a.txt", content.getBodyPart(1).getFileName());
        // A null attachment list yields an empty multipart rather than an exception.
        assertEquals(0, Helper.createPlainTextMultipart(null).getCount());
    }

    @Test
    public void sizesAreTheBytesWritten() throws Exception
    {
        File attached = file("a.txt", "some attached data".getBytes("UTF-8"));
        MimeMessage mail = Helper.createPlainTextMail("from@example.org", TO, null, null, "Subject", "Body",
            new String[] { attached.getPath() });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mail.writeTo(out);
        // getSize must match the serialized length byte for byte, here the body, the attachment
        // and all headers.
        assertEquals(out.size(), Helper.getSize(mail));
        // The attachment size is only required to exceed the raw file length, and a missing file
        // must give -1.
        assertTrue(Helper.getAttachmentSize(attached) > attached.length());
        assertEquals(-1, Helper.getAttachmentSize(new File("/no/such/file")));
    }

    @Test
    public void htmlMailEmbedsExistingImagesUnderTheirIds() throws Exception
    {
        // The six bytes are only there so the file exists with a .gif name; the part type is then
        // expected to be image/gif.
        File image = file("logo.gif", new byte[] { 'G', 'I', 'F', '8', '9', 'a' });
        // Only the existing image becomes a part, so there are two parts. The page is wrapped in
        // html, head and body, and the image's Content-ID is its file name in angle brackets.
        MimeMessage mail = Helper.createHtmlMail("from@example.org", TO, "Subject", "<img src=\"cid:logo.gif\">",
            new String[] { image.getPath(), "/no/such.gif" }, null);
        Multipart related = (Multipart) mail.getContent();
        assertEquals(2, related.getCount());
        assertEquals("<html><head></head><body><img src=\"cid:logo.gif\"></body></html>", content(related, 0));
        assertEquals("<logo.gif>", related.getBodyPart(1).getHeader("Content-ID")[0]);
        assertEquals("image/gif", related.getBodyPart(1).getContentType());

        // With an explicit id list, the given id replaces the file name as Content-ID. The first
        // part then holds an alternative of text followed by HTML.
        mail = Helper.createHtmlAndTextMail("from@example.org", TO, null, null, "Subject", "Text", "<p>Html</p>",
            new String[] { image.getPath() }, new String[] { "id1" }, null);
        related = (Multipart) mail.getContent();
        Multipart alternative = (Multipart) related.getBodyPart(0).getContent();
        assertEquals("Text", content(alternative, 0));
        assertTrue(alternative.getBodyPart(1).isMimeType("text/html"));
        assertEquals("<id1>", related.getBodyPart(1).getHeader("Content-ID")[0]);
    }

    @Test(expected = IllegalArgumentException.class)
    public void imageIdsMustMatchTheImages() throws Exception
    {
        // Two images with one id is a length mismatch and must raise IllegalArgumentException.
        Helper.createImagesParts(new String[] { "a.gif", "b.gif" }, new String[] { "a" });
    }

    @Test
    public void htmlFileIsReadInItsCharsetWithImagesUnderUniqueIds() throws Exception
    {
        File one = file("img/pic.gif", new byte[] { 1 });
        File two = file("other/pic.gif", new byte[] { 2 });
        // The page is stored as ISO-8859-1 and declares that charset in a meta tag, so the é only
        // reads back if the declared charset is honoured. Two images share the name pic.gif in
        // different folders, and one is referenced twice. Another is missing under a relative
        // path, and one is missing under an absolute path.
        File html = file("page.html", ("<html><head><meta http-equiv='Content-Type' content='text/html; charset=ISO-8859-1'>"
            + "</head><body><p>caf\u00e9</p><img src=\"img/pic.gif\"><IMG SRC='other/pic.gif'><img src=\"img/pic.gif\">"
            + "<img src=\"missing.gif\"><img src=\"/no/such.gif\"></body></html>").getBytes("ISO-8859-1"));

        // Relative references resolve against the HTML file's folder, and the absolute one stays
        // as given. A repeated reference is listed once, missing files are still listed, and the
        // order is that of first appearance.
        assertArrayEquals(new File[] { new File(html.getParentFile(), "img/pic.gif"),
            new File(html.getParentFile(), "other/pic.gif"), new File(html.getParentFile(), "missing.gif"),
            new File("/no/such.gif") }, Helper.retrieveFileImageRefs(html));
        // With two files of the same name, the first listed keeps pic.gif as id. The second gets a
        // different id that still ends in pic.gif.
        String[] ids = Helper.createImageCids(new String[] { two.getPath(), one.getPath() });
        assertEquals("pic.gif", ids[0]);
        assertFalse(ids[1].equals(ids[0]));
        assertTrue(ids[1].endsWith("pic.gif"));

        // the missing absolute image is left out: the page and the two pictures
        Multipart related = Helper.createHtmlMultipart(html);
        // Three parts remain: missing.gif gets no part either, and its src stays as written.
        assertEquals(3, related.getCount());
        String body = content(related, 0);
        // Both img/pic.gif references get the derived id and other/pic.gif gets the plain one.
        // This is the same assignment createImageCids makes when other/pic.gif comes first, and
        // the attribute case of the second tag is preserved.
        assertTrue(body, body.contains("<p>caf\u00e9</p><img src=\"cid:" + ids[1] + "\"><IMG SRC='cid:pic.gif'><img src=\"cid:"
            + ids[1] + "\"><img src=\"missing.gif\">"));
        // Image parts follow in that order: other/pic.gif first, then img/pic.gif.
        assertEquals("<pic.gif>", related.getBodyPart(1).getHeader("Content-ID")[0]);
        assertEquals("<" + ids[1] + ">", related.getBodyPart(2).getHeader("Content-ID")[0]);
    }

    @Test
    public void textPartIsConvertedFromTheHtmlFileWhenNoTextFileIsGiven() throws Exception
    {
        // No text file is given, so the text alternative has to be derived from the HTML. Tags
        // vanish, and br and block ends become line breaks: h1, p and div each end a line.
        File html = file("page.html", "<html><body><h1>Title</h1><p>First<br>line</p><div><b>Bold</b> end</div></body></html>"
            .getBytes("UTF-8"));
        Multipart related = Helper.createHtmlAndTextMultipart(null, html);
        Multipart alternative = (Multipart) related.getBodyPart(0).getContent();
        String text = content(alternative, 0);
        assertFalse(text, text.contains("<"));
        // trim drops the trailing newlines left by the closing div and body blocks.
        assertEquals("Title\nFirst\nline\nBold end", text.trim());
        assertTrue(content(alternative, 1).contains("<b>Bold</b>"));

        File textFile = file("page.txt", "Own text".getBytes("UTF-8"));
        // When a text file is given, its content is used as it is instead of the converted HTML.
        alternative = (Multipart) Helper.createHtmlAndTextMultipart(textFile, html).getBodyPart(0).getContent();
        assertEquals("Own text", content(alternative, 0));
    }

    @Test
    public void imageReferencesAreReplacedByContentIds() throws Exception
    {
        // Only sources listed in the file array are rewritten to cid references; b.gif has no
        // entry and stays as it is.
        assertEquals("<img src=\"cid:x\"><img src=\"b.gif\">", Helper.replaceHtmlImageRefsByCids(null,
            "<img src=\"a.gif\"><img src=\"b.gif\">", new String[] { "a.gif" }, new String[] { "x" }));
    }
}
