package com.valrinex.mail.filters.bodypart;

import com.valrinex.mail.Helper;

import javax.activation.MimeType;
import javax.mail.BodyPart;

public class TextBodyFilter
implements BodyPartFilter
{
	public boolean accept(BodyPart p_Part)
	{
		try
		{
			boolean acceptMime = new MimeType(p_Part.getContentType()).match("text/*");
			return (acceptMime && Helper.getFileName(p_Part) == null);
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	@Override
	public String toString() { return "TextBodyFilter"; }
}
