package com.valrinex.mail;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;
import javax.mail.internet.ParameterList;
import javax.mail.internet.ParseException;

/**
 * Reads MIME header parameters that may be encoded, split, or both, as defined by RFC 2231.
 */
public class RFC2231Helper
{
    /**
     * Obtains a parameter according to RFC 2231.
     * @param p_Parameters parameters
     * @param p_Key key
     * @return parameter value
     * @throws ParseException In case the parameter value cannot be understood
     * @throws UnsupportedEncodingException In case the encoding indicated is not supported by Java
     */
    public static String getParameter(ParameterList p_Parameters, String p_Key)
        throws ParseException, UnsupportedEncodingException
    {
        // Forms are tried in this order: plain key, key*, key*0, key*0*. A plain value wins when
        // several forms are present. A header without parameters has no list.
        String value;
        if (p_Parameters == null)
        {
            return null;
        }
        else if ((value = p_Parameters.get(p_Key)) != null)
        {
            return value;
        }
        else if ((value = p_Parameters.get(p_Key + "*")) != null)
        {
            return parseRFC2231CharsetAndLanguage(value);
        }
        else if ((value = p_Parameters.get(p_Key + "*0")) != null)
        {
            return parseRFC2231Continuation(p_Parameters, p_Key);
        }
        else if ((value = p_Parameters.get(p_Key + "*0*")) != null)
        {
            return parseRFC2231ContinuationAndCharset(p_Parameters, p_Key);
        }
        return null;
    }

    public static String getParameter(ContentDisposition p_Disposition, String p_Key)
        throws ParseException, UnsupportedEncodingException
    {
        return getParameter(p_Disposition.getParameterList(), p_Key);
    }

    public static String getParameter(ContentType p_Type, String p_Key)
        throws ParseException, UnsupportedEncodingException
    {
        return getParameter(p_Type.getParameterList(), p_Key);
    }

    private static String parseRFC2231Continuation(ParameterList p_Parameters, String p_Key)
    {
        StringBuffer buffer = new StringBuffer();
        String value;
        // Joins key*0, key*1, and so on until the first missing index. For example, name*0="a" and
        // name*1="b" give "ab". Segments after a gap are dropped.
        for (int count = 0; (value = p_Parameters.get(p_Key + "*" + count)) != null; count++)
        {
            buffer.append(value);
        }
        return buffer.toString();
    }

    private static String parseRFC2231CharsetAndLanguage(String p_Value)
        throws UnsupportedEncodingException
    {
        // The expected form is charset'language'value. For example, "us-ascii'en'a%20b" gives "a
        // b". The language is discarded.
        int charsetEndIndex = p_Value.indexOf('\'');
        if (charsetEndIndex < 0)
        {
            // Unchecked, so it is not covered by the declared exceptions.
            throw new IllegalArgumentException("Character set not found (missing quote?): " + p_Value);
        }
        int languageEndIndex = p_Value.indexOf('\'', charsetEndIndex + 1);
        if (languageEndIndex < 0)
        {
            throw new IllegalArgumentException("Language not found (missing quote?): " + p_Value);
        }
        String charset = p_Value.substring(0, charsetEndIndex);
        String value = p_Value.substring(languageEndIndex + 1);
        if (charset.length() == 0)
        {
            // An empty charset, as in "'en'a%20b", defaults to us-ascii.
            charset = "us-ascii";
        }
        // An unknown charset throws UnsupportedEncodingException. Only %XX is an escape here, so
        // a plus sign is kept as it is and not read as a space.
        return URLDecoder.decode(value.replace("+", "%2B"), charset);
    }

    private static String parseRFC2231ContinuationAndCharset(ParameterList p_Parameters,
                                                             String p_Key) throws UnsupportedEncodingException
    {
        StringBuffer buffer = new StringBuffer();
        String value;
        // Each index may be in the encoded form (key*N*) or the plain form (key*N), and the
        // encoded form is checked first. The joined text is decoded as one value, so the charset
        // and language quotes must be in segment 0, and plain segments are percent-decoded too.
        for (int count = 0; (value = p_Parameters.get(p_Key + "*" + count + "*")) != null ||
            (value = p_Parameters.get(p_Key + "*" + count)) != null; count++)
        {
            buffer.append(value);
        }
        return parseRFC2231CharsetAndLanguage(buffer.toString());
    }
}
