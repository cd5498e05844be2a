/*
 * Runs MailServiceImpl against an in-process GreenMail server listening for SMTP and SMTPS on
 * 127.0.0.1. The server is started before and stopped after every test, so each test starts with
 * an empty mailbox. One user with a login and password is registered for the authentication test.
 * Tests check what the server received, or the SMTP dialogue captured from the debug stream.
 */
package com.valrinex.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Sends through MailServiceImpl to a GreenMail SMTP and SMTPS server on free local ports.
 */
public class MailServiceImplTest
{
    private GreenMail m_Server;

    @Before
    public void startServer()
    {
        // Port 0 with dynamicPort lets the server pick free ports; service reads the real ones
        // back through getSmtp and getSmtps.
        m_Server = new GreenMail(new ServerSetup[] {
            new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort(),
            new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS).dynamicPort() });
        m_Server.withConfiguration(GreenMailConfiguration.aConfig().withUser("joe@example.org", "joe", "secret"));
        m_Server.start();
    }

    @After
    public void stopServer()
    {
        m_Server.stop();
    }

    private MailServiceImpl service(String p_Login, String p_Password, MailServiceConfig.ConnectionType p_Type, Advertiser p_Advertiser)
    {
        // SSL connects to the SMTPS port, and every other connection type uses the plain SMTP
        // port.
        int port = (p_Type == MailServiceConfig.ConnectionType.SSL ? m_Server.getSmtps() : m_Server.getSmtp()).getPort();
        return new MailServiceImpl(new MailServiceConfig("127.0.0.1", port, p_Login, p_Password, p_Type), p_Advertiser);
    }

    private static MimeMessage mail() throws MessagingException
    {
        return Helper.createPlainTextMail("from@example.org", new String[] { "to@example.org" }, "Hi", "Hello");
    }

    @Test
    public void sendsToTheEnvelopeAndSetsTheSentDateOnlyWhenMissing() throws Exception
    {
        MimeMessage mail = mail();
        // The Date header is removed so the test can see whether sending supplies one.
        mail.removeHeader("Date");
        MailServiceConfig config = new MailServiceConfig("127.0.0.1", m_Server.getSmtp().getPort(), null, null, MailServiceConfig.ConnectionType.NO);
        ByteArrayOutputStream debug = new ByteArrayOutputStream();
        config.setDebug(true);
        // The debug transcript is captured through an autoflushing PrintStream, so it is complete
        // when read after send returns.
        config.setDebugOut(new PrintStream(debug, true));
        new MailServiceImpl(config, null).send(mail, new InternetAddress("bounce@example.org"),
            new Address[] { new InternetAddress("other@example.org") }, false);
        assertTrue(debug.toString().contains("RCPT TO:<other@example.org>"));
        assertFalse(debug.toString().contains("RCPT TO:<to@example.org>"));

        MimeMessage[] received = m_Server.getReceivedMessages();
        assertEquals(1, received.length);
        // The server records the envelope sender in Return-Path.
        assertEquals("<bounce@example.org>", received[0].getHeader("Return-Path")[0]);
        // The missing sent date was filled in on sending.
        assertTrue(received[0].getSentDate() != null);

        MimeMessage dated = mail();
        Date old = new Date(1000000000000L);
        dated.setSentDate(old);
        // An existing sent date must reach the server unchanged.
        service(null, null, MailServiceConfig.ConnectionType.NO, null).send(dated,
            new InternetAddress("bounce@example.org"), dated.getAllRecipients(), false);
        assertEquals(old, m_Server.getReceivedMessages()[1].getSentDate());
    }

    @Test
    public void staticSendMailDeliversTextAndAttachment() throws Exception
    {
        File file = File.createTempFile("attach", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "attached data".getBytes("UTF-8"));
        // The static sendMail builds and sends a text mail with the file attached in a single
        // call.
        MailServiceImpl.sendMail("127.0.0.1", m_Server.getSmtp().getPort(), "from@example.org",
            new String[] { "to@example.org" }, "Report", "The text", new String[] { file.getPath() });
        MimeMessage received = m_Server.getReceivedMessages()[0];
        assertEquals("Report", received.getSubject());
        Multipart content = (Multipart) received.getContent();
        assertEquals(2, content.getCount());
        // trim removes the line endings added in transfer.
        assertEquals("The text", ((String) content.getBodyPart(0).getContent()).trim());
        assertEquals(file.getName(), content.getBodyPart(1).getFileName());
        assertEquals("attached data", ((String) content.getBodyPart(1).getContent()).trim());
    }

    @Test
    public void loginAuthenticatesAndAWrongPasswordFails() throws Exception
    {
        service("joe", "secret", MailServiceConfig.ConnectionType.NO, null).send(mail());
        assertEquals(1, m_Server.getReceivedMessages().length);
        try
        {
            // The same login with a wrong password must fail with MessagingException, and the
            // count that follows confirms nothing more arrived.
            service("joe", "wrong", MailServiceConfig.ConnectionType.NO, null).send(mail());
            fail("a wrong password was accepted");
        }
        catch (MessagingException expected)
        {
        }
        assertEquals(1, m_Server.getReceivedMessages().length);
    }

    @Test
    public void requiredTlsFailsWithoutStartTls() throws Exception
    {
        try
        {
            // The test expects the plain SMTP port here to offer no STARTTLS. Requiring TLS must
            // then abort before delivery, with STARTTLS named in the error.
            service(null, null, MailServiceConfig.ConnectionType.TLS__REQUIRED, null).send(mail());
            fail("sent without STARTTLS");
        }
        catch (MessagingException expected)
        {
            assertTrue(expected.getMessage(), expected.getMessage().contains("STARTTLS"));
        }
        assertEquals(0, m_Server.getReceivedMessages().length);
    }

    @Test
    public void sslDeliversToTheSmtpsPort() throws Exception
    {
        // A context that accepts any server certificate is made the JVM default for this one send.
        // The previous default is restored in finally, so later tests keep normal trust checks.
        SSLContext previous = SSLContext.getDefault();
        SSLContext trustAll = SSLContext.getInstance("TLS");
        trustAll.init(null, new TrustManager[] { new X509TrustManager()
        {
            public void checkClientTrusted(X509Certificate[] p_Chain, String p_Type)
            {
            }

            public void checkServerTrusted(X509Certificate[] p_Chain, String p_Type)
            {
            }

            public X509Certificate[] getAcceptedIssuers()
            {
                return new X509Certificate[0];
            }
        } }, null);
        SSLContext.setDefault(trustAll);
        try
        {
            service(null, null, MailServiceConfig.ConnectionType.SSL, null).send(mail());
        }
        finally
        {
            SSLContext.setDefault(previous);
        }
        assertEquals(1, m_Server.getReceivedMessages().length);
    }

    @Test
    public void noRecipientsSendsNothing() throws Exception
    {
        MimeMessage mail = mail();
        // An empty recipient array must not deliver anything; waitForIncomingEmail gives false
        // after 300 ms without a message.
        service(null, null, MailServiceConfig.ConnectionType.TLS_IF_AVAILABLE, null).send(mail, null, new Address[0], false);
        assertFalse(m_Server.waitForIncomingEmail(300, 1));
    }

    @Test
    public void sendAdvertisesPlainTextAndHtmlMails() throws Exception
    {
        // The advertiser is given to the service, so every send applies it without any call in the
        // test.
        MailServiceImpl service = service(null, null, MailServiceConfig.ConnectionType.NO,
            new Advertiser("-- text advert", "enriched advert", "<p>html advert</p>"));
        service.send(mail());
        service.send(Helper.createHtmlMail("from@example.org", new String[] { "to@example.org" }, "Hi", "<p>Hello</p>", null, null));
        MimeMessage[] received = m_Server.getReceivedMessages();
        Multipart text = (Multipart) received[0].getContent();
        // CRLF line endings from transport are normalised before comparing. The text advert
        // follows the body on its own line, and the HTML advert goes before </body>.
        assertEquals("Hello\n-- text advert", ((String) text.getBodyPart(0).getContent()).replace("\r\n", "\n").trim());
        Multipart html = (Multipart) received[1].getContent();
        assertEquals("<html><head></head><body><p>Hello</p><p>html advert</p>\n</body></html>",
            ((String) html.getBodyPart(0).getContent()).replace("\r\n", "\n").trim());
    }
}
