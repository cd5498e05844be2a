/*
 * Walks a multipart tree, building a fragment for every body part and its content, and lists the
 * parts the filter accepts in document order. Each part whose content is a Multipart is recorded
 * as a pair, so saveChanges can later set that same multipart back into the part. When a resolver
 * is set, an accepted part it cannot resolve empties the list and aborts the walk with an
 * exception.
 */
package com.valrinex.mail.iterator;

import com.valrinex.mail.Errors;
import com.valrinex.mail.filters.MimeTypeResolver;

import java.util.List;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MimeMultipartIterator
extends PartIterator
{
    private MimeTypeResolver m_MimeTypeResolver = null;
//-------------------------------------------------------------------------------------------
    public MimeMultipartIterator(MimeTypeResolver p_MimeTypeResolver)
    {
        m_MimeTypeResolver = p_MimeTypeResolver;
    }
//-------------------------------------------------------------------------------------------
    protected MessageFragment collectParts(List<MessageFragment> p_List, Object p_Current) throws Exception
    {
        MutableMessageFragment fragment = MessageFragmentHelper.newFragment(null, p_Current);
        collect(p_List, fragment);
        return fragment;
    }
    
    private void collect(List<MessageFragment> p_List, MutableMessageFragment p_Fragment)
    throws Exception
    {
        // Only a MimeMultipart is walked; for any other root object the list stays empty and the
        // tree is just the root.
        if (p_Fragment.getFragment() instanceof MimeMultipart)
        {
            MimeMultipart multipart = (MimeMultipart) p_Fragment.getFragment();
            for(int i = 0, c = multipart.getCount(); i < c; i++)
            {
            	BodyPart part = multipart.getBodyPart(i);
            	MutableMessageFragment partFragment = MessageFragmentHelper.newFragment(p_Fragment, part);
            	p_Fragment.add(partFragment);
            	Object content = part.getContent();
            	// Parts holding a forwarded message keep their fragment but get no content child,
            	// no list entry and no pair.
            	if (!(content instanceof MimeMessage))
            	{
            		if (content instanceof Multipart)
            		{
	                    // Recording happens before filtering, so every nested multipart is saved
	                    // whether or not its part is accepted.
	                    PartIterator.Pair pair = new PartIterator.Pair();
	                    pair.part = part;
	                    pair.content = (Multipart) content;
	                    m_Changes.add(pair);
            		}
            		
                    if (m_BodyPartFilter != null && m_BodyPartFilter.accept(part))
                    {
                    	p_List.add(partFragment);
                    	
                        if (m_MimeTypeResolver != null)
                        {
                            if (m_MimeTypeResolver.resolve(part) == null)
                            {
                                // Emptying the list before throwing means no partial set of parts
                                // survives the failure.
                                p_List.clear();
                                throw new Exception(Errors.get(Errors.UNSUPPORTED_MIME_TYPE, part.getContentType()));
                            }
                        }
                    }
                    // Unlike MimeBodyPartIterator, content is always attached and descended into,
                    // even for rejected parts; the recursion only goes deeper when the content is
                    // a MimeMultipart.
                    MutableMessageFragment contentFragment = MessageFragmentHelper.newFragment(partFragment, content);
                    partFragment.add(contentFragment); // maintain tree
                    collect(p_List, contentFragment);
            	}
            }
        }
    }
}
