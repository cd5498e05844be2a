/*
 * Sends MIME messages over SMTP using settings from a MailServiceConfig. The one-argument send
 * takes the sender from Helper.getFrom and recipients from the message, with advertising on. The
 * full send optionally adds adverts, saves changes, builds session properties, connects, sends and
 * always closes the transport. The static sendMail helpers use TLS if available, no login and no
 * advertiser.
 */
package com.valrinex.mail;

import com.valrinex.mail.iterator.MessageFragmentHelper;

import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;

public class MailServiceImpl implements MailService
{
    private MailServiceConfig m_Config;
    private Advertiser m_Advertiser;

    public MailServiceImpl(MailServiceConfig p_Config, Advertiser p_Advertiser)
    {
        m_Config = p_Config;
        m_Advertiser = p_Advertiser;
    }

    @Override
    public void send(MimeMessage p_Mail) throws MessagingException
    {
        send(p_Mail, Helper.getFrom(p_Mail, true), p_Mail.getAllRecipients(), true);
    }

    @Override
    public void send(MimeMessage p_Mail, Address p_From, Address[] p_Recipients, boolean p_Advertise)
            throws MessagingException
    {
        // Advertising runs before saveChanges, so the updated headers reflect the edited content.
        if (p_Advertise && m_Advertiser != null)
        {
            m_Advertiser.advertise(MessageFragmentHelper.newFragment(null, p_Mail), LOGGER);
        }
        // saveChanges updates headers such as Content-Type and Message-ID to match the current
        // content.
        p_Mail.saveChanges();
        Properties props = new Properties();
        props.put("mail.smtp.host", m_Config.getSmtpHost());
        props.put("mail.smtp.port", String.valueOf(m_Config.getSmtpPort()));
        // StringUtils.isEmpty treats both null and "" as no login, so SMTP auth is enabled only
        // for a real login.
        if (!StringUtils.isEmpty(m_Config.getSmtpLogin()))
        {
            props.put("mail.smtp.auth", "true");
        }
        if (p_From != null)
        {
            // Sets the envelope sender. The cast needs p_From to be an InternetAddress; any other
            // Address type throws ClassCastException.
            props.put("mail.smtp.from", ((InternetAddress) p_From).getAddress());
        }
        // A null connection type throws NullPointerException here. NO adds no TLS or SSL property.
        switch (m_Config.getConnectionType())
        {
            case TLS__REQUIRED:
                props.put("mail.smtp.starttls.required", "true");
                break;
            case TLS_IF_AVAILABLE:
                props.put("mail.smtp.starttls.enable", "true");
                break;
            case SSL:
                props.put("mail.smtp.ssl.enable", "true");
                break;
            case NO:
                break;
        }
        // getInstance creates a new session for each call, not the shared default session.
        Session session = Session.getInstance(props);
        if (m_Config.getDebugOut() != null)
        {
            session.setDebugOut(m_Config.getDebugOut());
        }
        if (m_Config.isDebug())
        {
            session.setDebug(true);
        }
        Transport transport = session.getTransport("smtp");
        // Without a login, connect() takes host and port from the session properties.
        if (StringUtils.isEmpty(m_Config.getSmtpLogin()))
        {
            transport.connect();
        }
        else
        {
            transport.connect(m_Config.getSmtpHost(), m_Config.getSmtpPort(), m_Config.getSmtpLogin(), m_Config.getSmtpPassword());
        }
        try
        {
            // With no recipients, nothing is sent, but the already opened connection is still
            // closed in finally.
            if (p_Recipients == null || p_Recipients.length == 0)
            {
                LOGGER.error("Ignoring e-mail from [" + p_From + "] with no recipients ");
            }
            else
            {
                // An existing sent date is kept; only a missing one is set to now.
                if (p_Mail.getSentDate() == null)
                {
                    p_Mail.setSentDate(new Date(System.currentTimeMillis()));
                }
                LOGGER.debug("Sending e-mail from [" + p_From + "] to [" + StringUtils.join(p_Recipients, ',') + "]");
                transport.sendMessage(p_Mail, p_Recipients);
            }
        }
        finally
        {
            // Close failures are logged at debug level only, so they never replace an exception
            // thrown by the send.
            try
            {
                transport.close();
            }
            catch (Exception ignore)
            {
                LOGGER.debug("Failed to close smtp transport", ignore);
            }
        }
    }

    /** Sends an email. **/
    public static void sendMail(String p_Host, int p_Port, String p_From, String[] p_To, String p_Subject,
            String p_Msg, String[] p_Files) throws MessagingException
    {
        sendMail(p_Host, p_Port, p_From, p_To, null, null, p_Subject, p_Msg, p_Files);
    }

    /** Sends an email. **/
    public static void sendMail(String p_Host, int p_Port, String p_From, String[] p_To, String[] p_CC,
            String[] p_BCC, String p_Subject, String p_Msg, String[] p_AttachFiles) throws MessagingException
    {
        sendMail(p_Host, p_Port,
                Helper.createPlainTextMail(p_From, p_To, p_CC, p_BCC, p_Subject, p_Msg, p_AttachFiles));
    }

    public static void sendMail(String p_Host, int p_Port, MimeMessage p_Mail) throws MessagingException
    {
        if (p_Mail == null)
            throw new MessagingException("Can't send a null mail.");
        // Example: sendMail("smtp.example", 25, mail) connects without login, tries STARTTLS and
        // sends without adverts because the advertiser is null.
        MailServiceImpl msi = new MailServiceImpl(new MailServiceConfig(p_Host, p_Port, null, null, MailServiceConfig.ConnectionType.TLS_IF_AVAILABLE), null);
        msi.send(p_Mail);
    }
}
