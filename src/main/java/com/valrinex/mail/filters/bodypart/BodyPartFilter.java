package com.valrinex.mail.filters.bodypart;

import javax.mail.BodyPart;

/**
 * Decides which body parts an iterator lists and descends into.
 */
public interface BodyPartFilter
{
	/** returns true if p_Part can be searched by the requester object */
	public boolean accept(BodyPart p_Part);
}
