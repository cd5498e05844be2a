package com.valrinex.mail.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Texts read by numeric code from a ResourceBundle: the key is the prefix followed by the code.
 */
public class Resources
{
	private final String			m_Prefix;
	private final ResourceBundle	m_Bundle;

	public Resources(String p_Prefix, String p_BundleName)
	{
		m_Prefix = p_Prefix;
		m_Bundle = ResourceBundle.getBundle(p_BundleName);
	}

	public String get(int p_Code)
	{
		return m_Bundle.getString(m_Prefix + p_Code);
	}

	/**
	 * The text is a java.text.MessageFormat pattern: {0} is the first parameter.
	 */
	public String get(int p_Code, Object[] p_Params)
	{
		return MessageFormat.format(get(p_Code), p_Params);
	}
}
