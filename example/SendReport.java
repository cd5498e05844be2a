import com.valrinex.mail.Advertiser;
import com.valrinex.mail.Helper;
import com.valrinex.mail.MailServiceConfig;
import com.valrinex.mail.MailServiceImpl;

import java.util.Arrays;

import javax.mail.internet.MimeMessage;

/**
 * Builds an HTML + text mail, renders two notifications into it through the templates beside this
 * file and sends it with an advert, printing the SMTP dialogue. Run it from the project folder,
 * as the README shows; the arguments are the SMTP host and port (default localhost 3025).
 */
public class SendReport
{
    public static void main(String[] p_Args) throws Exception
    {
        String host = p_Args.length > 0 ? p_Args[0] : "localhost";
        int port = p_Args.length > 1 ? Integer.parseInt(p_Args[1]) : 3025;

        MimeMessage mail = Helper.createHtmlAndTextMail("reports@example.org", new String[] { "ops@example.org" },
            null, null, "Nightly report", "Events of the night:", "<p>Events of the night:</p>", null, null, null);
        Helper.renderNotification(mail, Arrays.asList("backup finished", "disk /var 91% full"),
            "example/html.vm", "example/text.vm", null);

        MailServiceConfig config = new MailServiceConfig(host, port, null, null, MailServiceConfig.ConnectionType.NO);
        config.setDebug(true);
        new MailServiceImpl(config, new Advertiser("-- sent by com.valrinex.mail", "sent by com.valrinex.mail",
            "<p><i>sent by com.valrinex.mail</i></p>")).send(mail);
    }
}
