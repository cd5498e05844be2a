/*
 * Base for the objects given to templates as the current part, recording whether that fragment is
 * the first and/or last one.
 */
package com.valrinex.mail.renderers;

public abstract class RenderedPart {
    private final boolean m_IsFirst;
    private final boolean m_IsLast;

    public RenderedPart(boolean isFirst, boolean isLast) {
        m_IsFirst = isFirst;
        m_IsLast = isLast;
    }

    public boolean isFirst() {
        return m_IsFirst;
    }

    public boolean isLast() {
        return m_IsLast;
    }
}
