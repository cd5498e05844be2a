package com.valrinex.mail.renderers;

import com.valrinex.mail.iterator.MimePartIterator;

/**
 * runs over all mime parts. Then checks every found partwith MailPartRenderer::Renderer(Part part, T) which appends information to
 * the part.
 */
public interface MailRenderer<T> {

    void render(MimePartIterator iter, T publishedResources) throws Exception;

    /**
     * Renders nothing and leaves every fragment as it is. Renderer still calls saveChanges on the
     * iterator afterwards.
     */
    final class NullRenderer<T> implements MailRenderer<T> {
        public void render(MimePartIterator iter, T publishedResources) {
        }
    }
}
