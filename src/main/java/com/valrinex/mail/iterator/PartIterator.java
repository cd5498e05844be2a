/*
 * Base for the iterators: initIterator clears the pending changes, stores the filter, has a
 * subclass build the fragment tree into a fresh list, then iterates that list. The filter is
 * stored before collectParts runs because subclasses read it while collecting. Subclasses fill
 * m_Changes, and saveChanges writes those back.
 */
package com.valrinex.mail.iterator;

import com.valrinex.mail.filters.bodypart.BodyPartFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.Multipart;

public abstract class PartIterator
implements MimePartIterator
{
    protected BodyPartFilter m_BodyPartFilter;
    protected List<Pair>     m_Changes;
    private   Iterator<MessageFragment> m_Iterator;
    private   MessageFragment m_RootFragment;

    public void initIterator(Object p_Object, BodyPartFilter p_BodyPartFilter) throws Exception
    {
        // Replaced on each call, so pairs from an earlier message are dropped rather than saved
        // again.
        m_Changes = new ArrayList<Pair>();
        List<MessageFragment> list = new ArrayList<MessageFragment>();
        m_BodyPartFilter = p_BodyPartFilter;
        m_RootFragment = collectParts(list, p_Object);
        m_Iterator       = list.iterator();
    }
    
    public MessageFragment getRootFragment()
    {
        return m_RootFragment;
    }

    public MessageFragment nextFragment()
    {
        // Past the end this throws NoSuchElementException, as Iterator.next does; check
        // hasNextFragment first.
        return m_Iterator.next();
    }

    public boolean hasNextFragment()
    {
        return m_Iterator.hasNext();
    }

    public void saveChanges() throws Exception
    {
        Iterator<Pair> iter = m_Changes.iterator();
        while(iter.hasNext())
        {
            Pair pair = iter.next();
            // Sets each recorded multipart back as its part's content, in recording order.
            pair.part.setContent(pair.content);
        }
    }
    
    public static class Pair
    {
        BodyPart  part;
        Multipart content;
    }

    protected abstract MessageFragment collectParts(List<MessageFragment> p_List, Object p_Current)
    throws Exception;
}
