package com.valrinex.mail.filters;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;
import javax.mail.MessagingException;
import javax.mail.Part;

/**
 * Recognises plain, HTML, enriched and rich text, and maps configured extra subtypes to
 * text/plain.
 */
public class TextMimeTypeResolver
implements MimeTypeResolver
{
	private /* final */ transient Pattern   m_Text;
	private /* final */ transient Pattern[] m_DefaultToTextRE;
//--------------------------------------------------------------------------------
	public TextMimeTypeResolver(String[] p_DefaultToTextSubTypes)
	{
		// Entries are used as regular expressions here and as literal mailcap types below, so
		// regex metacharacters in them act as patterns.
		makeREs(p_DefaultToTextSubTypes);
		// treat as plain text the optional types, plus enriched & rich text
		Helper.handleAsText(p_DefaultToTextSubTypes);
		Helper.handleAsText(new String[] { "text/enriched", "text/richtext" });
	}
//--------------------------------------------------------------------------------
	private static boolean match(Pattern p_Pattern, String p_Value, boolean p_LookingAt)
	{
		Matcher m = p_Pattern.matcher(p_Value);
		return (p_LookingAt? m.lookingAt() : m.matches());
	}
//--------------------------------------------------------------------------------
	/**
	 * @param p_Part part
	 * @return mime type, null if mime type is unsupported or unknown to this resolver
	 * @see com.valrinex.mail.filters.MimeTypeResolver#resolve(Part)
	 */
	public MimeType resolve(Part p_Part)
	{
		// if not text, simply return null
		try
		{
			String mime = p_Part.getContentType();
            // ALL_TEXT is compiled as a regex and lookingAt needs only a prefix match, so any
            // content type starting with "text", in any case, passes.
            if (!match(m_Text, mime, true))
                return null;

			if (p_Part.isMimeType(PLAIN_TEXT))
				return new MimeType(PLAIN_TEXT);
	
			if (p_Part.isMimeType(HTML_TEXT))
				return new MimeType(HTML_TEXT);
	
			if (p_Part.isMimeType(ETF_TEXT))
				return new MimeType(ETF_TEXT);
	
			if (p_Part.isMimeType(RICH_TEXT))
				return new MimeType(RICH_TEXT);
	
			MimeType mt = null;
			int c = m_DefaultToTextRE.length;
			// Stops at the first pattern matching the base type, parameters stripped: "text/x-foo;
			// charset=UTF-8" is tested as "text/x-foo".
			for(int i = 0; mt == null && i < c; i++)
			{
				mt = new MimeType(p_Part.getContentType());
                if (match(m_DefaultToTextRE[i], mt.getBaseType(), false))
                    mt = new MimeType(PLAIN_TEXT);
				else
					mt = null;
			}
			return mt;
		}
		catch(MessagingException e)
		{
			// Unreadable or unparsable content types resolve to null, like unsupported ones.
			return null;
		} catch (MimeTypeParseException e) {
			return null;
		}
	}
//--------------------------------------------------------------------------------
	private synchronized void makeREs(String[] p_SupportedTextMime)
	{
		try
		{
            m_Text = Pattern.compile(MimeTypeResolver.ALL_TEXT, Pattern.CASE_INSENSITIVE);
			// A null array gives no extra patterns; each entry is anchored to match the whole base
			// type.
			if (p_SupportedTextMime == null)
				m_DefaultToTextRE = new Pattern[0];
			else
			{
				m_DefaultToTextRE = new Pattern[p_SupportedTextMime.length];
				int c = p_SupportedTextMime.length;
				for(int i = 0; i < c; i++)
                	m_DefaultToTextRE[i] = Pattern.compile("^" + p_SupportedTextMime[i] + "$");
			}
		}
		catch(Exception e)
		{
			// no way most of the time
			throw new RuntimeException(e);
		}
	}
}
