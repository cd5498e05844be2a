package com.valrinex.mail.filters;

import javax.activation.MailcapCommandMap;
import javax.activation.MimeType;
import javax.mail.Part;

/**
 * This class is used to map incoming data to well known mime-types.
 */
public interface MimeTypeResolver
{
	/**
	 * Associate part.content with one of the mime-types
	 * supported.
	 *
	 * If MimeTypeResolver don't understand the association, return null.
	 *
	 * @param p_Part part to resolve
	 * @return null if mime-type is unknown or not recognized, a MimeType if the detection was a success.
	 */
	public MimeType resolve(Part p_Part);

//--------------------------------------------------------------------------------
// Convenience constants
//--------------------------------------------------------------------------------
	/** For convenience, text/* */
	public static final String ALL_TEXT = "text/*";
	/** For convenience, text/plain */
	public static final String PLAIN_TEXT = "text/plain";
	/** For convenience, text/html */
	public static final String HTML_TEXT = "text/html";
	/** For convenience, text/enriched */
	public static final String ETF_TEXT = "text/enriched";
	/** For convenience, text/richtext */
	public static final String RICH_TEXT = "text/richtext";
//--------------------------------------------------------------------------------
// Helper
//--------------------------------------------------------------------------------
	public static class Helper
	{
		/**
		 * Takes an array of string (ex: new String[] { "text/html", ... }
		 * and generate a mailcap config. for such mimetypes.
		 * @param p_MimeTypes mime types
		 */
		public static void handleAsText(String[] p_MimeTypes)
		{
			// A null or empty array leaves the default command map untouched.
			if (p_MimeTypes == null || p_MimeTypes.length <= 0)
				return;

			// The cast assumes the default map is a MailcapCommandMap, otherwise
			// ClassCastException. Entries added here apply to every later lookup through the
			// default map in this process.
			MailcapCommandMap map = (MailcapCommandMap) MailcapCommandMap.getDefaultCommandMap();
			// Each type gets the text_plain handler, so getContent on such parts yields a String.
			for(int i = 0; i < p_MimeTypes.length; i++)
				map.addMailcap(p_MimeTypes[i] + ";; x-java-content-handler=com.sun.mail.handlers.text_plain");
		}
	} // #class Helper
}
