package com.valrinex.mail.renderers;

public final class TextRenderedPart extends RenderedPart {

    private final String m_Text;

    public TextRenderedPart(String text, boolean isFirst, boolean isLast) {
        super(isFirst, isLast);
        m_Text = text;
    }

    /**
     * Returns the part's original text, so a template that prints the part object prints that
     * text.
     */
    public String toString() {
        return m_Text;
    }
}
