/*
 * Holds the pieces an HTML part is split into by VTMailRenderer, header, close header, body and
 * footer in page order, with the first/last flags, so a template can print them around added
 * content.
 */
package com.valrinex.mail.renderers;

public class HtmlRenderedPart extends RenderedPart {

    private String m_Header;
    private String m_CloseHeader;
    private String m_Body;
    private String m_Footer;

    public HtmlRenderedPart(String header, String closeHeader, String body, String footer, boolean isFirst, boolean isLast) {
        super(isFirst, isLast);
        m_Header = header;
        m_CloseHeader = closeHeader;
        m_Body = body;
        m_Footer = footer;
    }

    public String getHeader() {
        return m_Header;
    }

    public String getCloseHeader() {
        return m_CloseHeader;
    }

    public String getBody() {
        return m_Body;
    }

    public String getFooter() {
        return m_Footer;
    }
}
