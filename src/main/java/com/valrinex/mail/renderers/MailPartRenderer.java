package com.valrinex.mail.renderers;

import com.valrinex.mail.iterator.MessageFragment;

/**
 * Processes a mime part to include some information. Please, be carefull with modifying a part of multipart/* type
 * The safe practice here is to have execute method for first, last or an only single part inside the rendered multipart.
 */
public interface MailPartRenderer<T> {

    /**
     * Called once per accepted fragment to change its content in place. An exception stops the
     * remaining fragments.
     */
    void render(MessageFragment part, T publishedResources) throws Exception;
}
