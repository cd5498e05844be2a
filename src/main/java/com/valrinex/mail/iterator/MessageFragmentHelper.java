package com.valrinex.mail.iterator;

import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.logging.Log;

/**
 * Sibling-order queries over a fragment tree, comparing base mime types.
 */
public class MessageFragmentHelper
{
    /**
	 * Return true if p_Fragment is the first fragment of its type
	 * p_Fragment: a b c d b
	 * returns true at indexes 0, 1, 2, 3 and false at index 4
	 * @return boolean
	 */
	public static boolean isFirst(MessageFragment p_Fragment)
	{
		// The root has no siblings, so it is always first.
		return !hasMimeTypeBefore(p_Fragment, p_Fragment.getMimeType());
	}
	//--------------------------------------------------------------------------------
    private static boolean hasMimeTypeBefore(MessageFragment p_Fragment, String p_MimeType)
    {
        // get the parent
        MessageFragment parent = p_Fragment.getParent();
        if (parent == null) // p_Fragment is the top node, return false
            return false;

        // get the index of the current part
        int i = parent.indexOf(p_Fragment);
        // Only siblings at lower indexes are scanned. Afterwards, if the parent is an alternative
        // MimeMultipart, the search repeats from its wrapping part, so alternatives also see the
        // parts before the whole alternative block.
        if (i > 0)
        {
            for (int j = 0; j < i; j++)
            {
                // get a part of the parent
                MessageFragment sibling = parent.getChildAt(j);
                // is p_MimeType the mimetype of the part ?
                if (sibling.isMimeType("multipart/alternative"))
                {
                    // Only an alternative wrapped as a MimeBodyPart with exactly one MimeMultipart
                    // child is inspected: its alternatives are compared, not the wrapper. An
                    // alternative of any other shape never matches.
                    if (sibling.getFragment() instanceof MimeBodyPart && sibling.getChildCount() == 1
                    && sibling.getChildAt(0).getFragment() instanceof MimeMultipart)
                    {                        
                        MessageFragment multipart = sibling.getChildAt(0);
                        for(int k = 0, c = multipart.getChildCount(); k < c; k++)
                            if (multipart.getChildAt(k).isMimeType(p_MimeType))
                                return true;
                    }
                }
                else
                {
                    if (sibling.isMimeType(p_MimeType))
                        return true;
                }
            }
        }

        // if P_Fragment is a child of a multipart/alternative, also
        // try to look in its direct parent
        if (parent.isMimeType("multipart/alternative")
        && parent.getFragment() instanceof MimeMultipart
        && parent.getParent() != null)
            return hasMimeTypeBefore(parent.getParent(), p_MimeType);
        else
            return false;
    }
    //--------------------------------------------------------------------------------
    /**
	 * Return true if p_Fragment is the last fragment of its type.
	 * a b c d e f g c h i
	 * returns true for g and i, false otherwise
	 * @return boolean
	 */
	public static boolean isLast(MessageFragment p_Fragment)
	{
		// Mirror of isFirst over later siblings; the root is always last.
		return !hasMimeTypeAfter(p_Fragment, p_Fragment.getMimeType());
	}
	//--------------------------------------------------------------------------------
    private static boolean hasMimeTypeAfter(MessageFragment p_Fragment, String p_MimeType)
    {
        // get the parent
        MessageFragment parent = p_Fragment.getParent();
        if (parent == null)
            return false; // p_Fragment is the top node, return false

        // get the index of the current part
        int i = parent.indexOf(p_Fragment);
        // False when p_Fragment is the last child; the upward step below still runs.
        if (i + 1 < parent.getChildCount())
        {
            for (int j = i + 1; j < parent.getChildCount(); j++)
            {
                // get a part of the parent
                MessageFragment sibling = parent.getChildAt(j);
                // is p_MimeType the mimetype of the part ?
                if (sibling.isMimeType("multipart/alternative"))
                {
                    // Same alternative-wrapper shape as in hasMimeTypeBefore.
                    if (sibling.getFragment() instanceof MimeBodyPart && sibling.getChildCount() == 1
                    && sibling.getChildAt(0).getFragment() instanceof MimeMultipart)
                    {                        
                        MessageFragment multipart = sibling.getChildAt(0);
                        for(int k = 0, c = multipart.getChildCount(); k < c; k++)
                            if (multipart.getChildAt(k).isMimeType(p_MimeType))
                                return true;
                    }
                }
                else
                {
                    if (sibling.isMimeType(p_MimeType))
                        return true;
                }
            }
        }

        // if P_Fragment is a child of a multipart/alternative, also
        // try to look in its direct parent
        if (parent.isMimeType("multipart/alternative")
        && parent.getFragment() instanceof MimeMultipart
        && parent.getParent() != null)
            return hasMimeTypeAfter(parent.getParent(), p_MimeType);
        else
            return false;
    }
 	//--------------------------------------------------------------------------------
    /**
	 * helper to convert non fragments into fragments.
	 * Father gives default type to part that have no mime-types
	 * @return MessageFragment
	 */
	public static MutableMessageFragment newFragment(MutableMessageFragment p_Parent, Object p_Fragment)
	throws MessagingException
	{
		MutableMessageFragment fragment;
		// Raw content has no type of its own: under a parent it takes the parent's base type;
		// without one a String becomes text/plain and a stream application/octet-stream. Any other
		// object must be a Part or Multipart, else IllegalArgumentException.
		if ((p_Fragment instanceof String || p_Fragment instanceof InputStream))
		{
            if (p_Parent != null)
                fragment = new DefaultMessageFragment(p_Fragment, p_Parent.getMimeType());
            else
            {
            	// string must be text/plain, anything else is octet-stream
            	if (p_Fragment instanceof String)
            		fragment = new DefaultMessageFragment(p_Fragment, "text/plain");
            	else
            		fragment = new DefaultMessageFragment(p_Fragment, "application/octet-stream");
            }
		}
		else
			fragment = new DefaultMessageFragment(p_Fragment); // will guess
		return fragment;
	}
	//--------------------------------------------------------------------------------
    public static void dump(MessageFragment p_Fragment, Log p_Log, String p_Indent)
    {
        // Nothing is computed, not even the isFirst and isLast scans, unless debug logging is on.
        if (p_Log.isDebugEnabled())
        {
            p_Log.debug(p_Indent + p_Fragment.toString() + " isFirst=" + MessageFragmentHelper.isFirst(p_Fragment) + " isLast=" + MessageFragmentHelper.isLast(p_Fragment));
            // Each level is indented two more spaces.
            for(int i = 0, c = p_Fragment.getChildCount(); i < c; i++)
                dump(p_Fragment.getChildAt(i), p_Log, p_Indent + "  ");
        }
    }
}
