/*
 * Visits every fragment the iterator yields, lets the part renderer rewrite it and, when an
 * advertiser is set, passes the same fragment to it afterwards; once the iterator is exhausted,
 * saveChanges writes the changed fragments back.
 */
package com.valrinex.mail.renderers;

import com.valrinex.mail.Advertiser;
import com.valrinex.mail.MailConstants;
import com.valrinex.mail.iterator.MessageFragment;
import com.valrinex.mail.iterator.MimePartIterator;

public class MailRendererImpl<T> implements MailRenderer<T> {

    private MailPartRenderer<T> m_MailPartRenderer;
    private Advertiser m_Advertiser;

    public MailRendererImpl(MailPartRenderer<T> mailRenderer, Advertiser advertiser) {
        m_MailPartRenderer = mailRenderer;
        m_Advertiser = advertiser;
    }

    public void render(MimePartIterator iter, T publishedResources) throws Exception {
        while(iter.hasNextFragment()) {
            MessageFragment part = iter.nextFragment();
            m_MailPartRenderer.render(part, publishedResources);
            if(m_Advertiser != null) {
                m_Advertiser.advertise(part, MailConstants.LOGGER);
            }
        }
        iter.saveChanges();
    }
}
