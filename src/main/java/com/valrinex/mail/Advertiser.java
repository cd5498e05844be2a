/*
 * Appends configured advertisement text to mail content, and only when the lock flag is set.
 * advertise(MessageFragment, Log) reads the fragment's part; for multipart content it walks body
 * parts with a MimeMultipartIterator, a TextBodyFilter and the shared resolver, rewriting each
 * yielded fragment. A lone BodyPart is rewritten directly. advertiseBodyPart chooses the plain,
 * enriched or HTML variant from the resolved MIME type, and only for fragments
 * MessageFragmentHelper.isLast accepts. advertise(String) applies the HTML variant alone.
 */
package com.valrinex.mail;

import com.valrinex.mail.filters.MimeTypeResolver;
import com.valrinex.mail.filters.TextMimeTypeResolver;
import com.valrinex.mail.filters.bodypart.BodyPartFilter;
import com.valrinex.mail.filters.bodypart.TextBodyFilter;
import com.valrinex.mail.iterator.MessageFragment;
import com.valrinex.mail.iterator.MessageFragmentHelper;
import com.valrinex.mail.iterator.MimeMultipartIterator;
import com.valrinex.mail.iterator.MimePartIterator;

import java.io.IOException;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.logging.Log;

public class Advertiser
{
	/**
	 * When false, both advertise methods return without touching content.
	 */
	private final boolean			m_LockAdvert;
	private final MimeTypeResolver	m_MimeTypeResolver;
	private final String			m_TextAdvert;
	private final String			m_EnrichedAdvert;
	private final String			m_HtmlAdvert;

	public Advertiser(String p_TextAdvert, String p_EnrichedAdvert, String p_HtmlAdvert)
	{
		// Defaults to adverts enabled and a TextMimeTypeResolver built with null.
		this(true, new TextMimeTypeResolver(null), p_TextAdvert, p_EnrichedAdvert, p_HtmlAdvert);
	}

	public Advertiser(boolean p_LockAdvert, MimeTypeResolver p_MimeTypeResolver, String p_TextAdvert, String p_EnrichedAdvert, String p_HtmlAdvert)
	{
		m_LockAdvert = p_LockAdvert;
		m_MimeTypeResolver = p_MimeTypeResolver;
		m_TextAdvert = p_TextAdvert;
		m_EnrichedAdvert = p_EnrichedAdvert;
		m_HtmlAdvert = p_HtmlAdvert;
	}
	
	public void advertise(MessageFragment p_Fragment,Log p_Log)
	{
		if (m_LockAdvert)
		{
			try
			{
				Part part = (Part) p_Fragment.getFragment();
				Object content = part.getContent();
				if (content instanceof MimeMultipart)
				{
					MimeMultipart multi = (MimeMultipart) content;
					MimePartIterator bpIter = new MimeMultipartIterator(m_MimeTypeResolver);
			
        			BodyPartFilter filter = new TextBodyFilter();
        			// The iterator must be initialised with the multipart and filter before
        			// hasNextFragment is called.
        			bpIter.initIterator(multi, filter);
        			while (bpIter.hasNextFragment())
        			{
        				advertiseBodyPart(bpIter.nextFragment());
        			}
        			
					// Setting the same multipart back makes the part hold the edited body parts as
					// its content.
					part.setContent(multi);
				}
				else if (part instanceof BodyPart)
				{
					advertiseBodyPart(p_Fragment);
				}
				else
				{
					p_Log.error("Don't know how to advertise " + p_Fragment.getClass().getName());
				}
				p_Log.debug("Add advertisement to mail part. "); 
			}
			catch (javax.mail.MessagingException me)
			{
			}
			catch (IOException ie)
			{
			}
			catch (Exception e)
			{
			}
		}
	}

	private void advertiseBodyPart(MessageFragment p_Fragment)
	{
		try
		{
			Part part = (Part) p_Fragment.getFragment();
			Object content = part.getContent();
			String contentStr = content.toString();
			String type = part.getContentType();
			MimeType mime = m_MimeTypeResolver.resolve(part);
			// Rewriting needs String content, a type the resolver recognises, and a last fragment;
			// anything else is left as is.
			if (content instanceof String && mime != null
					&& MessageFragmentHelper.isLast(p_Fragment))
			{
				if (mime.match("text/enriched"))
				{
					contentStr = advertiseEnrichedText(contentStr);
				}
				else if (mime.match("text/richtext"))
				{
					contentStr = advertiseEnrichedText(contentStr);
				}
				else if (mime.match("text/html"))
				{
					contentStr = advertiseHtmlText(contentStr);
				}
				else if (mime.match("text/plain"))
				{
					contentStr = advertisePlainText(contentStr);
				}
				// A text type matching none of the four branches, such as text/xml, is set back
				// with its text unchanged.
				part.setContent(contentStr, type);
				// type contains charset info if applied
				part.setHeader("Content-Type", type);
			}
		}
		catch (MessagingException e)
		{
			// ignore, no advertise, no problem
		}
		catch (IOException | MimeTypeParseException x)
		{
			// ignore, no advertise, no problem
		}
	}

	String advertisePlainText(String p_Content)
	{
		// Example: content "Hi" with advert "Ad" gives "Hi\nAd".
		return p_Content + "\n" + m_TextAdvert;
	}

	String advertiseEnrichedText(String p_Content)
	{
		// The advert goes after a newline and an enriched "<nl>" line break.
		return p_Content + "\n<nl>\n" + m_EnrichedAdvert;
	}

	String advertiseHtmlText(String p_Content)
	{
		final String ebodyTag = "</body>";
		final String ehtmlTag = "</html>";
		String adv = m_HtmlAdvert + "\n";
		String head, tail;
		// Search is on a lowercased copy so "</BODY>" matches too. Example:
		// "<html><body>x</body></html>" gives end 13 and "<html><body>xAd\n</body></html>".
		int end = p_Content.toLowerCase().lastIndexOf(ebodyTag);
		if (end > -1)
		{
			head = p_Content.substring(0, end);
			tail = p_Content.substring(end);
		}
		else
		{
			end = p_Content.toLowerCase().lastIndexOf(ehtmlTag);
			if (end > -1)
			{
				head = p_Content.substring(0, end);
				tail = p_Content.substring(end);
			}
			else
			{
				// With neither closing tag, the advert is appended at the end.
				head = p_Content;
				tail = "";
			}
		}
		return head + adv + tail;
	}

	/**
	 * Used for bare HTML strings; returns the input unchanged when adverts are disabled.
	 */
	public String advertise(String p_HtmlText)
	{
		if (m_LockAdvert)
		{
			return advertiseHtmlText(p_HtmlText);
		}
		return p_HtmlText;
	}
}
