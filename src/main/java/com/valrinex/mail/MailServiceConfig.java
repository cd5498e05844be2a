package com.valrinex.mail;

import java.io.PrintStream;

/**
 * Holds SMTP settings. The connection fields are fixed at construction, while the debug settings
 * can still be changed afterwards.
 */
public final class MailServiceConfig
{
    /**
     * Enum applied when specifying the behavior regarding a secure connection.
     */
    public enum ConnectionType
    {
        /**
         * Don't try to establish a secure connection.
         */
        NO,

        /**
         * Try to establish a secure connection, fall back to clear text behavior if the secure one is not available.
         */
        TLS_IF_AVAILABLE,

        /**
         * The secure connection must be established to allow the email to be sent.
         */
        TLS__REQUIRED,

        /**
         * Try to establish a secure connection using SSL. Doesn't work if the server doesn't use SSL.
         */
        SSL,
    }

    private final String         m_SmtpHost;
    private final int            m_SmtpPort;
    private final String         m_SmtpLogin;
    private final String         m_SmtpPassword;
    private final ConnectionType m_ConnectionType;
    private boolean              m_Debug;
    private PrintStream          m_DebugOut;

    /**
     * A null or empty login means MailServiceImpl connects without SMTP authentication, and the
     * password is then never used. Any port is kept as given.
     */
    public MailServiceConfig(String p_SmtpHost, int p_SmtpPort, String p_SmtpLogin, String p_SmtpPassword, ConnectionType p_ConnType)
    {
        m_SmtpHost = p_SmtpHost;
        m_SmtpPort = p_SmtpPort;
        m_SmtpLogin = p_SmtpLogin;
        m_SmtpPassword = p_SmtpPassword;
        m_ConnectionType = p_ConnType;
    }

    public String getSmtpHost()
    {
        return m_SmtpHost;
    }

    public int getSmtpPort()
    {
        return m_SmtpPort;
    }

    public String getSmtpLogin()
    {
        return m_SmtpLogin;
    }

    public String getSmtpPassword()
    {
        return m_SmtpPassword;
    }

    public ConnectionType getConnectionType()
    {
        return m_ConnectionType;
    }

    public void setDebug(boolean p_Debug)
    {
        m_Debug = p_Debug;
    }
    
    /**
     * Null keeps the Session's default debug output.
     */
    public void setDebugOut(PrintStream p_DebugOut)
    {
        m_DebugOut = p_DebugOut;
    }
    
    /**
     * Only switches debug on. False leaves the Session at its default.
     */
    public boolean isDebug()
    {
        return m_Debug;
    }
    
    public PrintStream getDebugOut()
    {
		return m_DebugOut;
	}
}
