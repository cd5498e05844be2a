/*
 * Tests how notifications are rendered into mails and strings through Velocity templates that
 * writeTemplates writes to a temporary folder before each test. Each test builds a mail with
 * Helper, or renders straight to a string. It then reads body parts back by index path and checks
 * the rendered text, headers and logged errors. The template paths are shared fields. Report
 * supplies the events, their count and extra template variables.
 */
package com.valrinex.mail.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valrinex.mail.Helper;
import com.valrinex.mail.MailConstants;
import com.valrinex.mail.renderers.MailRendererImpl;
import com.valrinex.mail.renderers.VTMailRenderer;
import com.valrinex.mail.renderers.VTRenderable;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Renders notifications into mails and strings through Velocity templates written by the test.
 */
public class RendererTest
{
    /**
     * Single recipient list passed to every mail built here.
     */
    private static final String[] TO = { "to@example.org" };

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so template files
     * never carry over between tests.
     */
    @Rule
    public TemporaryFolder m_Folder = new TemporaryFolder();

    /**
     * Path of the plain-text template, which prints the mail's existing text, then one "- " line
     * per notification.
     */
    private String m_Text;
    /**
     * Path of the HTML template, which rebuilds the document around the existing body and appends
     * a list of notifications.
     */
    private String m_Html;
    /**
     * Path of the text/enriched template, which appends one bold line per notification.
     */
    private String m_Enriched;

    /** Notifications as a caller hands them in: a count of events and variables for the templates. */
    static class Report extends ArrayList<String> implements VTRenderable
    {
        /**
         * The events become the list elements, so the templates iterate over exactly these strings
         * as $notifications.
         */
        Report(String... p_Events)
        {
            super(Arrays.asList(p_Events));
        }

        /**
         * Equals the number of events; the tests expect a report header of "notifications=2" for
         * two events and no header for none.
         */
        public int getEventCount()
        {
            return size();
        }

        /**
         * The only variable is title, which templateVariablesReachTheTemplate reads as $title.
         */
        public Map<String, Object> getTemplateVariables()
        {
            return Collections.<String, Object> singletonMap("title", "Report");
        }
    }

    /**
     * Writes the text as UTF-8 into a new file and returns its path; newFile fails if the name
     * already exists in this test's folder.
     */
    private String template(String p_Name, String p_Text) throws Exception
    {
        File file = m_Folder.newFile(p_Name);
        Files.write(file.toPath(), p_Text.getBytes("UTF-8"));
        return file.getPath();
    }

    @Before
    public void writeTemplates() throws Exception
    {
        // For the text "Hello" and the events "disk full" and "cpu hot", this yields "Hello\n-
        // disk full\n- cpu hot\n".
        m_Text = template("text.vm", "$mail\n#foreach($n in $notifications)- $n\n#end");
        m_Html = template("html.vm", "$mail.header$mail.closeHeader$mail.body<ul>#foreach($n in $notifications)<li>$n</li>#end</ul>$mail.footer");
        m_Enriched = template("etf.vm", "${mail}#foreach($n in $notifications)<nl><bold>$n</bold>#end");
    }

    /**
     * Starts at the message content and steps into the indexed body part for each path entry, so
     * part(mail, 0, 1) is the second part inside the first part; an empty path returns the
     * top-level content.
     */
    private static Object part(MimeMessage p_Mail, int... p_Path) throws Exception
    {
        Object content = p_Mail.getContent();
        for (int index : p_Path)
            content = ((Multipart) content).getBodyPart(index).getContent();
        return content;
    }

    @Test
    public void renderNotificationFillsTheTextPart() throws Exception
    {
        MimeMessage mail = Helper.createPlainTextMail("from@example.org", TO, "Subject", "Hello");
        // Only a text template is given; the HTML and enriched template arguments are null.
        Helper.renderNotification(mail, Arrays.asList("disk full", "cpu hot"), null, m_Text, null);
        assertEquals("Hello\n- disk full\n- cpu hot\n", part(mail, 0));
    }

    @Test
    public void stringsAreRenderedWithTheFormatter() throws Exception
    {
        Date date = new Date(1400000000000L);
        // The expectation is built with Helper.format itself, so the check does not depend on the
        // time zone or locale.
        assertEquals("at " + Helper.format(date), Helper.renderSimpleText(date, "at $formatter.format($notifications)"));
        assertEquals("Hi\n- a\n", Helper.render2Text("Hi", Arrays.asList("a"), m_Text));
        assertEquals("<html><head></head><body>Hi<ul><li>a</li></ul></body></html>",
            Helper.render2Html("Hi", Arrays.asList("a"), m_Html));
    }

    @Test
    public void processStampsHeadersAndRendersEveryTextPart() throws Exception
    {
        // The expected result is a top-level multipart whose part 0 holds text at index 0 and HTML
        // at index 1; the enriched part added below becomes top-level part 1.
        MimeMessage mail = Helper.createHtmlAndTextMail("from@example.org", TO, null, null, "Subject", "Text",
            "<p>Html</p>", null, null, null);
        MimeBodyPart enriched = new MimeBodyPart();
        enriched.setText("Rich");
        enriched.setHeader("Content-Type", "text/enriched");
        ((Multipart) mail.getContent()).addBodyPart(enriched);
        // Preset processor message id, which the first assertion expects to survive processing
        // unchanged.
        mail.setHeader(MailConstants.PROCESSOR_MESSAGE_ID, "<kept@example.org>");

        new Renderer.Default<Report>().process(mail, new MailRendererImpl<Report>(new VTMailRenderer<Report>(
            new VTMailRenderer.Config(m_Html, m_Text, m_Enriched)), null), new Report("one", "two"));

        assertEquals("<kept@example.org>", mail.getHeader(MailConstants.PROCESSOR_MESSAGE_ID)[0]);
        assertEquals(MailConstants.VERSION_TEXT, mail.getHeader(MailConstants.VERSION_HEADER)[0]);
        assertEquals("notifications=2", mail.getHeader(MailConstants.REPORT_HEADER)[0]);
        assertEquals("Text\n- one\n- two\n", part(mail, 0, 0));
        assertEquals("<html><head></head><body><p>Html</p><ul><li>one</li><li>two</li></ul></body></html>", part(mail, 0, 1));
        assertEquals("Rich<nl><bold>one</bold><nl><bold>two</bold>", part(mail, 1));
    }

    @Test
    public void zeroEventsLeaveTheBodyAndGiveNoReportHeader() throws Exception
    {
        MimeMessage mail = Helper.createPlainTextMail("from@example.org", TO, "Subject", "Hello");
        Helper.renderNotification(mail, new Report(), null, m_Text, null);
        assertEquals("Hello", part(mail, 0));
        assertNull(mail.getHeader(MailConstants.REPORT_HEADER));
        // With no preset id, one is generated that ends in the sender's domain.
        assertTrue(mail.getHeader(MailConstants.PROCESSOR_MESSAGE_ID)[0].endsWith("@example.org>"));
    }

    @Test
    public void aMultipartWithoutTextGetsBothAlternativesRendered() throws Exception
    {
        // The empty attachment gives a multipart with no text part, which rendering then turns
        // into two parts: an alternative of text and HTML, plus the attachment.
        File data = m_Folder.newFile("data.bin");
        MimeMessage mail = Helper.createPlainTextMail("from@example.org", TO, null, null, "Subject", null,
            new String[] { data.getPath() });

        Helper.renderNotification(mail, new Report("one"), m_Html, m_Text, null);

        assertEquals(2, ((Multipart) mail.getContent()).getCount());
        assertEquals("\n- one\n", part(mail, 0, 0));
        String html = (String) part(mail, 0, 1);
        // Whitespace is stripped before comparing, so only the end of the document is checked,
        // however the renderer spaces its markup.
        assertTrue(html, html.replaceAll("\\s", "").endsWith("<body><ul><li>one</li></ul></body></html>"));
    }

    @Test
    public void aTextPartOfAnUnknownSubtypeIsLoggedAsError600() throws Exception
    {
        MimeBodyPart unknown = new MimeBodyPart();
        unknown.setText("Odd");
        unknown.setHeader("Content-Type", "text/x-unknown");
        MimeMultipart mixed = new MimeMultipart();
        mixed.addBodyPart(unknown);
        MimeMessage mail = Helper.createMail("from@example.org", TO, null, null, "Subject", mixed, null);
        // Collects each published record as "LEVEL message" for the assertion below.
        final List<String> logged = new ArrayList<String>();
        Handler handler = new Handler()
        {
            public void publish(LogRecord p_Record)
            {
                logged.add(p_Record.getLevel() + " " + p_Record.getMessage());
            }

            public void flush()
            {
            }

            public void close()
            {
            }
        };
        // The handler is removed in finally, so it stops collecting records after this test, even
        // if rendering throws.
        Logger logger = Logger.getLogger("processor");
        logger.addHandler(handler);
        try
        {
            Helper.renderNotification(mail, new Report("one"), m_Html, m_Text, null);
        }
        finally
        {
            logger.removeHandler(handler);
        }
        assertTrue(logged.toString(), logged.contains("SEVERE Unsupported MIME type: text/x-unknown"));
        // The unsupported part keeps its original text, and no report header is set.
        assertEquals("Odd", part(mail, 0));
        assertNull(mail.getHeader(MailConstants.REPORT_HEADER));
    }

    @Test
    public void templateVariablesReachTheTemplate() throws Exception
    {
        // One event makes $notifications.size() equal to 1, and $title comes from
        // getTemplateVariables.
        assertEquals("Report: 1", Helper.renderSimpleText(new Report("x"), "$title: $notifications.size()"));
    }
}
