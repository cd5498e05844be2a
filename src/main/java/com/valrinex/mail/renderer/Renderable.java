package com.valrinex.mail.renderer;

/**
 * Implemented by notification objects so renderers can ask how many events they carry. A count of
 * zero makes rendering skip the mail.
 */
public interface Renderable {

    /**
     * @return count of events.
     */
    int getEventCount();
}
