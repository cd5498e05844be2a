package com.valrinex.mail.iterator;

/**
 * This interface represents a node of the MIME structure of a mail.
 *
 * Mails come in the following structures:
 * 1st case:
 *	a/someMime
 *
 * 2nd case:
 *	a/multipart/mixed
 *		/a/text/plain
 *		/a/application/anything
 *
 * 3rd case:
 *	a/multipart/mixed
 *		/a/multipart/alternative
 *			/b/text/plain
 *			/b/text/html
 *		/a/text/enriched (or something else...)
 *
 * 4th case:
 *
 *	a/multipart/alternative
 *		/a/text/html
 *		/a/multipart/related
 *			/b/text/html
 *			/b/image/gif
 *			/b/...
 */
public interface MessageFragment
{
	/** Returns the real object represented by this fragment (one of MimeBodyPart, etc...) */
	public Object getFragment();
	/** Returns num of children */
	public int getChildCount();
	/** Get the child at position index. */
	public MessageFragment getChildAt(int index);
	/** Returns the index of child in this fragment, or -1 */
	public int indexOf(MessageFragment child);
	/** Gets the parent of this mail fragment, or null */
	public MessageFragment getParent();
	/** Returns true if the mime-type of this fragment matches mimeType. */
	public boolean isMimeType(String mimeType);
	/** Get the base mime-type for this fragment, without parameters */
	public String getMimeType();
	/** Return the very first message fragment of the message */
	public MessageFragment getRoot();
}
