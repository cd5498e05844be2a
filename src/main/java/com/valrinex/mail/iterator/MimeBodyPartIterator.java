/*
 * Builds the fragment tree for a message body and lists the body parts to visit, in document
 * order. Multiparts are walked recursively. A part holding a forwarded message is listed, without
 * descent into it, when the constructor flag is set or the filter accepts it. Any other part is
 * listed and descended into only when the filter accepts it, so with a null filter only forwarded
 * messages under the flag are listed.
 */
package com.valrinex.mail.iterator;

import java.util.List;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MimeBodyPartIterator
extends PartIterator
{
	private boolean m_CollectMailFwdAsAttchment;
	
	public MimeBodyPartIterator(boolean p_CollectMailFwdAsAttchment)
	{
		m_CollectMailFwdAsAttchment = p_CollectMailFwdAsAttchment;
	}
	
    protected MessageFragment collectParts(List<MessageFragment> p_List, Object p_Current)
    throws Exception
    {
        MutableMessageFragment fragment = MessageFragmentHelper.newFragment(null, p_Current);
        collect(p_List, fragment);
        return fragment;
    }
    
    private void collect(List<MessageFragment> p_List, MutableMessageFragment p_Fragment)
    throws Exception
    {
        if (p_Fragment.getFragment() instanceof MimeMultipart)
        {
            MimeMultipart multipart = (MimeMultipart) p_Fragment.getFragment();
            for(int i = 0, c = multipart.getCount(); i < c; i++)
            {
            	// Each part is wrapped with its own guessed type, whereas content objects below
            	// take their type from their parent part.
            	MutableMessageFragment part = new DefaultMessageFragment(multipart.getBodyPart(i));
            	p_Fragment.add(part);
            	collect(p_List, part);
            }
        }
        else if (p_Fragment.getFragment() instanceof BodyPart)
        {
            Object content = ((BodyPart) p_Fragment.getFragment()).getContent();
            if (content instanceof MimeMessage)
            {
                if (m_CollectMailFwdAsAttchment
                || (m_BodyPartFilter != null && m_BodyPartFilter.accept((BodyPart) p_Fragment.getFragment())))
                    p_List.add(p_Fragment);
            }
            else
            {
                // A rejected part gets no content child, so any multipart nested inside it is
                // never reached.
                if (m_BodyPartFilter != null && m_BodyPartFilter.accept((BodyPart) p_Fragment.getFragment()))
                {
                    // Content is wrapped with the part as parent, so a String or stream inherits
                    // the part's type, e.g. text/html.
                    MutableMessageFragment fragment = MessageFragmentHelper.newFragment(p_Fragment, content);
                	p_Fragment.add(fragment); // maintain tree
                	p_List.add(p_Fragment);
                	collect(p_List, fragment);
                }
            }
        }
    }
}
