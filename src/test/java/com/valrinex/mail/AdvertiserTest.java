/*
 * Checks Advertiser in two ways. On a bare HTML string, the HTML advert goes before the closing
 * tag. On a whole mail walked as a message fragment, only the last part of each text type gets its
 * advert. One shared Advertiser has three different adverts, so each assertion can tell which
 * advert landed in which part.
 */
package com.valrinex.mail;

import static org.junit.Assert.assertEquals;

import com.valrinex.mail.filters.TextMimeTypeResolver;
import com.valrinex.mail.iterator.MessageFragmentHelper;

import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.logging.LogFactory;
import org.junit.Test;

/**
 * Adverts on HTML strings and on the last text, enriched and HTML parts of a mail.
 */
public class AdvertiserTest
{
    private final Advertiser m_Advertiser = new Advertiser("text ad", "enriched ad", "<p>ad</p>");

    @Test
    public void htmlAdvertGoesBeforeTheLastBodyOrHtmlEnd()
    {
        // The closing tag is matched in any case (</BODY> here), and the advert is followed by a
        // newline before that tag. Without any body or html end tag, the advert and its newline
        // are simply appended.
        assertEquals("<html><body>Hi<p>ad</p>\n</BODY></html>", m_Advertiser.advertise("<html><body>Hi</BODY></html>"));
        assertEquals("<html>Hi<p>ad</p>\n</html>", m_Advertiser.advertise("<html>Hi</html>"));
        assertEquals("Hi<p>ad</p>\n", m_Advertiser.advertise("Hi"));
        // Built with false as its first argument, this Advertiser is expected to hand the input
        // back unchanged.
        assertEquals("Hi", new Advertiser(false, new TextMimeTypeResolver(null), "t", "e", "h").advertise("Hi"));
    }

    /**
     * Sets the Content-Type header after setText, so the given type and charset replace whatever
     * setText chose.
     */
    private static MimeBodyPart part(String p_Text, String p_Type) throws Exception
    {
        MimeBodyPart part = new MimeBodyPart();
        part.setText(p_Text);
        part.setHeader("Content-Type", p_Type);
        return part;
    }

    @Test
    public void onlyTheLastPartOfEachTextTypeIsAdvertised() throws Exception
    {
        MimeMultipart mixed = new MimeMultipart();
        mixed.addBodyPart(part("first", "text/plain; charset=us-ascii"));
        mixed.addBodyPart(part("rich", "text/enriched; charset=us-ascii"));
        mixed.addBodyPart(part("last", "text/plain; charset=us-ascii"));
        mixed.addBodyPart(part("<html><body>page</body></html>", "text/html; charset=us-ascii"));
        MimeMessage mail = Helper.createMail("from@example.org", new String[] { "to@example.org" }, null, null, "Hi", mixed, null);

        // Advertises in place: the parts of mail itself are rewritten, which is why the assertions
        // read mail.getContent() again afterwards.
        m_Advertiser.advertise(MessageFragmentHelper.newFragment(null, mail), LogFactory.getLog("test"));

        Multipart content = (Multipart) mail.getContent();
        assertEquals("first", content.getBodyPart(0).getContent());
        // The first plain part keeps its text because a later text/plain part exists. The enriched
        // part gets its advert after a <nl> line, and the last plain part gets the text advert on
        // a new line.
        assertEquals("rich\n<nl>\nenriched ad", content.getBodyPart(1).getContent());
        assertEquals("last\ntext ad", content.getBodyPart(2).getContent());
        assertEquals("<html><body>page<p>ad</p>\n</body></html>", content.getBodyPart(3).getContent());
        // The rewritten last plain part must keep its original Content-Type and charset.
        assertEquals("text/plain; charset=us-ascii", content.getBodyPart(2).getContentType());
    }
}
