/*
 * Exercises Helper's small utilities, one group per test. The groups are sender and owner lookup,
 * recipient lists cut to a length, MIME word encoding, HTML splitting, a byte-limited input
 * stream, setting and path checks, and header names built from the release information. Messages
 * are built without a Session and none is sent. The settings test sets a JVM-wide system property
 * that stays set for any later test.
 */
package com.valrinex.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valrinex.mail.io.SizeLimitedInputStream;
import com.valrinex.mail.release.CommonMailReleaseInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

/**
 * Address, header, HTML, stream, settings and build-information helpers.
 */
public class HelperUtilTest
{
    /**
     * Builds a message with only the headers asked for; a null argument leaves that header unset.
     */
    private static MimeMessage mail(String p_From, String p_ReplyTo) throws Exception
    {
        MimeMessage mail = new MimeMessage((javax.mail.Session) null);
        if (p_From != null)
            mail.setFrom(new InternetAddress(p_From));
        if (p_ReplyTo != null)
            mail.setReplyTo(new Address[] { new InternetAddress(p_ReplyTo) });
        return mail;
    }

    @Test
    public void senderOwnerAndIdsComeFromFromThenReplyTo() throws Exception
    {
        MimeMessage both = mail("Joe@Example.org", "desk@example.net");
        // getFrom prefers From and keeps its case, while getOwner lower-cases it. With only
        // Reply-To set, getFrom falls back to the Reply-To address.
        assertEquals("Joe@Example.org", Helper.getFrom(both, true).toString());
        assertEquals("joe@example.org", Helper.getOwner(both));
        assertEquals(new HashSet<Address>(Arrays.asList(new InternetAddress("Joe@Example.org"), new InternetAddress("desk@example.net"))),
            new HashSet<Address>(Arrays.asList(Helper.getFromAndReplyTo(both))));
        assertEquals("desk@example.net", Helper.getFrom(mail(null, "desk@example.net"), true).toString());

        MimeMessage none = mail(null, null);
        // With neither header set, true yields null while false returns a placeholder address.
        assertNull(Helper.getFrom(none, true));
        assertNull(Helper.getOwner(none));
        assertEquals("nobody", Helper.getFrom(none, false).toString());

        // The unique id ends with the sender's domain, or with localhost when there is no sender.
        assertTrue(Helper.makeUniqueID(mail("joe@example.org", null)).endsWith("@example.org"));
        assertTrue(Helper.makeUniqueID(none).endsWith("@localhost"));
        // The domain is taken after the last @, and a string without @ has none.
        assertEquals("example.org", Helper.extractDomain("a@b@example.org"));
        assertNull(Helper.extractDomain("nobody"));
    }

    @Test
    public void recipientListsStayWithinTheLength() throws Exception
    {
        MimeMessage mail = mail("joe@example.org", null);
        // An unset recipient header gives null, not an empty result.
        assertNull(Helper.getRecipients(mail, Message.RecipientType.TO, 100));
        mail.setRecipients(Message.RecipientType.TO, "aa@x.org, bb@x.org, cc@x.org");

        Helper.GetRecipientResult all = Helper.getRecipients(mail, Message.RecipientType.TO, -1);
        // A length of -1 means no limit, and addresses are joined by commas without spaces.
        assertEquals("aa@x.org,bb@x.org,cc@x.org", all.toString());
        assertFalse(all.wasTrimmed());
        // The full list is three 8-character addresses plus two commas, 26 characters, so 26 fits
        // exactly. At 25 the last address is dropped, leaving 17 characters. At 7, shorter than
        // any single address, the result is empty and marked trimmed.
        Helper.GetRecipientResult fits = Helper.getRecipients(mail, Message.RecipientType.TO, 26);
        assertEquals("aa@x.org,bb@x.org,cc@x.org", fits.toString());
        assertFalse(fits.wasTrimmed());
        Helper.GetRecipientResult two = Helper.getRecipients(mail, Message.RecipientType.TO, 25);
        assertEquals("aa@x.org,bb@x.org", two.toString());
        assertTrue(two.wasTrimmed());
        Helper.GetRecipientResult none = Helper.getRecipients(mail, Message.RecipientType.TO, 7);
        assertEquals("", none.toString());
        assertTrue(none.wasTrimmed());
    }

    @Test
    public void textsAndDatesAreEncodedAndFormatted() throws Exception
    {
        String encoded = Helper.encodeText("caf\u00e9", "UTF-8", "Q");
        // Q encoding writes é as its two UTF-8 bytes, C3 and A9, inside the charset and encoding
        // markers.
        assertEquals("=?UTF-8?Q?caf=C3=A9?=", encoded);
        assertEquals("caf\u00e9", Helper.decodeText(encoded));
        assertNull(Helper.encodeText(null, "UTF-8", "Q"));
        assertNull(Helper.decodeText(null));
        // Slash, colon, bar and tilde each become an underscore, and the dot before the extension
        // is kept.
        assertEquals("a_b_c_d_e.txt", Helper.rfc2732Sanitize("a/b:c|d~e.txt"));
        assertNull(Helper.rfc2732Sanitize(null));
        Calendar calendar = Calendar.getInstance();
        calendar.set(2014, Calendar.OCTOBER, 17, 9, 5, 3);
        // Dates print as year, month and day, then a 24-hour time, with every field zero-padded.
        assertEquals("2014-10-17 09:05:03", Helper.format(calendar.getTime()));
    }

    @Test
    public void htmlIsSplitIntoItsSixParts() throws Exception
    {
        // Expected slots: the head content at index 1, the body start tag as written with its
        // attributes at index 3, and the body content at index 4. The other slots are empty here,
        // and tag names match in any case.
        assertArrayEquals(new String[] { "", "<title>T</title>", "", "<BODY onload=\"x()\">", "Hi", "" },
            Helper.splitHtmlParts("<HTML><Head><title>T</title></head><BODY onload=\"x()\">Hi</body></html>"));
        // Without tags, for null or for an empty html element, a default <body> start tag fills
        // index 3 and any input becomes the body. A body without its end tag ends at </html>.
        assertArrayEquals(new String[] { "", "", "", "<body>", "Hello", "" }, Helper.splitHtmlParts("Hello"));
        assertArrayEquals(new String[] { "", "", "", "<body>", "", "" }, Helper.splitHtmlParts(null));
        assertArrayEquals(new String[] { "", "", "", "<body>", "", "" }, Helper.splitHtmlParts("<html/>"));
        assertArrayEquals(new String[] { "", "", "", "<body>", "Hi", "" }, Helper.splitHtmlParts("<html><body>Hi</html>"));
    }

    @Test
    public void streamIsReadUpToItsLimit() throws Exception
    {
        SizeLimitedInputStream in = new SizeLimitedInputStream(new ByteArrayInputStream("abcdefgh".getBytes("US-ASCII")), 5);
        // The limit is 5 of the 8 bytes. After one single-byte read, a 10-byte request yields only
        // the 4 left, and further reads report end of stream with -1.
        assertEquals('a', in.read());
        byte[] buffer = new byte[10];
        assertEquals(4, in.read(buffer, 0, 10));
        assertEquals("bcde", new String(buffer, 0, 4, "US-ASCII"));
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(buffer, 0, 10));
        // readCount counts the bytes delivered, unreadCount what remains of the limit.
        assertEquals(5, in.readCount());
        assertEquals(0, in.unreadCount());
        // After close, read must throw IOException instead of returning -1.
        in.close();
        try
        {
            in.read();
            fail("a closed stream was read");
        }
        catch (IOException expected)
        {
        }
        try
        {
            // A negative limit is rejected at construction.
            new SizeLimitedInputStream(new ByteArrayInputStream(new byte[0]), -1);
            fail("a negative size was taken");
        }
        catch (IllegalArgumentException expected)
        {
        }
    }

    @Test
    public void settingsAndPathsAreChecked() throws Exception
    {
        // Sets a JVM-wide property that is never cleared afterwards.
        System.setProperty("helper.test.setting", "on");
        assertEquals("on", Helper.assertSet("helper.test.setting"));
        File file = File.createTempFile("helper", ".txt");
        file.deleteOnExit();
        assertEquals(file, Helper.assertExists(file.getPath()));
        assertEquals(file.getParentFile(), Helper.assertDirectoryExists(file.getParent()));
        // Each row names a check and an input that must fail it: an unset property, a folder given
        // to the file check, a missing path, and a file given to the folder check.
        String[][] failing = { { "set", "helper.test.unset" }, { "file", file.getParent() }, { "file", "/no/such" },
            { "dir", file.getPath() } };
        for (String[] check : failing)
        {
            try
            {
                if (check[0].equals("set"))
                    Helper.assertSet(check[1]);
                else if (check[0].equals("file"))
                    Helper.assertExists(check[1]);
                else
                    Helper.assertDirectoryExists(check[1]);
                fail(Arrays.toString(check));
            }
            catch (IllegalArgumentException expected)
            {
            }
        }
    }

    @Test
    public void headerNamesAreMadeFromTheBuildInformation()
    {
        // These literals are built from the release information and must be changed together with
        // it.
        assertEquals("1.0.3", CommonMailReleaseInfo.getVersion());
        assertEquals("X-Examplecorp-frameworks-mail-Version", MailConstants.VERSION_HEADER);
        assertEquals("X-Examplecorp-frameworks-mail-Report", MailConstants.REPORT_HEADER);
        assertEquals("X-Examplecorp-frameworks-mail-Message-ID", MailConstants.PROCESSOR_MESSAGE_ID);
        assertEquals("Examplecorp-frameworks-mail 1.0.3 (20141017:1033)", MailConstants.VERSION_TEXT);
    }
}
