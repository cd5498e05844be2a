/*
 * Contract for walking a mail's parts: initIterator builds the fragment tree and visit list, which
 * the other methods then read, so it comes first.
 */
package com.valrinex.mail.iterator;

import com.valrinex.mail.filters.bodypart.BodyPartFilter;

public interface MimePartIterator
{
    public void saveChanges() throws Exception;
    public void initIterator(Object p_Multipart, BodyPartFilter p_BodyPartFilter) throws Exception;
    public MessageFragment getRootFragment();
    public boolean hasNextFragment();
    public MessageFragment nextFragment();
}
