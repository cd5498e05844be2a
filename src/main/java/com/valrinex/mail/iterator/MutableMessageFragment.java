/*
 * Package-private extension that lets the iterators link children to parents while building trees.
 */
package com.valrinex.mail.iterator;

interface MutableMessageFragment
extends MessageFragment
{
	public void add(MutableMessageFragment p_Child);
	public void setParent(MessageFragment p_Parent);
}
