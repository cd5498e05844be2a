/*
 * Tree node that wraps one mail object, such as a Part, Multipart, String or stream, together with
 * its parsed content type. Children live in a list created on the first add, and add links each
 * child back to this node through setParent, which refuses a second parent, so a node belongs to
 * one tree. Type checks go through the stored ContentType, so parameters such as charset never
 * affect them.
 */
package com.valrinex.mail.iterator;

import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;

final class DefaultMessageFragment
implements MutableMessageFragment
{
	private Object           m_Fragment;
	private MessageFragment  m_Parent;
	private List<MessageFragment> m_Children;
	private ContentType m_MimeType;
//--------------------------------------------------------------------------------
	public DefaultMessageFragment(Object p_Fragment)
	throws MessagingException
	{
		// The type comes from the object itself: a Part or Multipart works, any other object makes
		// guessMimeType throw IllegalArgumentException, and null throws NullPointerException from
		// getClass.
		this(p_Fragment, guessMimeType(p_Fragment));
	}
//--------------------------------------------------------------------------------
	public DefaultMessageFragment(Object p_Fragment, String p_MimeType)
	throws MessagingException
	{
		m_Fragment = p_Fragment;
		// Parsing happens here, so a malformed type string fails construction with ParseException,
		// a MessagingException subtype.
		m_MimeType = new ContentType(p_MimeType);
	}
//--------------------------------------------------------------------------------
	public Object getFragment()
	{
		return m_Fragment;
	}
//--------------------------------------------------------------------------------
	public void add(MutableMessageFragment p_Child)
	{
		if (m_Children == null)
			m_Children = new ArrayList<MessageFragment>(1);
		// setParent runs before the list add, so a child that already has a parent throws and is
		// never added.
		p_Child.setParent(this);
		m_Children.add(p_Child);
	}
//--------------------------------------------------------------------------------
	public int getChildCount()
	{
		return (m_Children != null? m_Children.size() : 0);
	}
//--------------------------------------------------------------------------------
	public MessageFragment getChildAt(int p_Index)
	{
		// With no children yet, any index returns null instead of throwing; once the list exists,
		// an index out of range throws from List.get.
		return (m_Children != null? m_Children.get(p_Index) : null);
	}
//--------------------------------------------------------------------------------
	public int indexOf(MessageFragment p_Child)
	{
		return (m_Children != null? m_Children.indexOf(p_Child) : -1);
	}
//--------------------------------------------------------------------------------
	public MessageFragment getParent()
	{
		return m_Parent;
	}
//--------------------------------------------------------------------------------
	public void setParent(MessageFragment p_Parent)
	{
		if (m_Parent != null)
			throw new IllegalArgumentException("fragment already has a parent (" + m_Parent + ")");
		m_Parent = p_Parent;
	}
//--------------------------------------------------------------------------------
	public MessageFragment getRoot()
	{
		MessageFragment current = this;
		// Follows parent links up to the node with no parent; an unattached node is its own root.
		while(current.getParent() != null)
			current = current.getParent();
		return current;
	}
//--------------------------------------------------------------------------------
	public boolean isMimeType(String p_MimeType)
	{
		return m_MimeType.match(p_MimeType);
	}
//--------------------------------------------------------------------------------
	public String getMimeType()
	{
		// Returns primary/sub type without parameters, for example text/plain for text/plain;
		// charset=utf-8.
		return m_MimeType.getBaseType();
	}
//--------------------------------------------------------------------------------
	private static String guessMimeType(Object p_Fragment)
	throws MessagingException
	{
		String mimeType;
		
		if (p_Fragment instanceof Part)
		{
			Part part = (Part) p_Fragment;
			ContentType contentType = new ContentType(part.getContentType());
			mimeType = contentType.getBaseType();
		}
		else if (p_Fragment instanceof Multipart)
		{
			Multipart multi = (Multipart) p_Fragment;
			ContentType contentType = new ContentType(multi.getContentType());
			mimeType = contentType.getBaseType();
		}
		else
			throw new IllegalArgumentException("Can't find mime type for " + p_Fragment.getClass().getName());
		return mimeType;
	}
//--------------------------------------------------------------------------------
	public String toString()
	{
		// The id is the identity-based hashCode, which tells apart nodes of the same type in debug
		// output.
		return "Fragment" +
				"[id=" + hashCode() +
				",object=" + m_Fragment.getClass().getName() +
				",type=" + getMimeType() +
				",count=" + getChildCount() + "]";
	}
}
