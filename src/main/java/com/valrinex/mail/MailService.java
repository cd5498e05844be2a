/*
 * Contract for sending a MIME message, with the envelope derived from the message or given
 * explicitly.
 */
package com.valrinex.mail;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public interface MailService
{
    Log LOGGER = LogFactory.getLog("mail");

    void send(MimeMessage p_Mail) throws MessagingException;

    /**
     * Sender, recipients and advertising are passed in rather than read from the headers.
     */
    void send(MimeMessage p_Mail, Address p_From, Address[] p_Recipients, boolean p_Advertise) throws MessagingException;
}
