package org.eclipse.alf.security.sso.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Escapes text for URLs, HTML and cookies, and back.
 */
public class EscapeCharHelper
{
  private static final String UTF8 = "UTF-8";

  /**
   * Base64 characters that a cookie value may not carry, and their replacements, at the same
   * index. The replacements are not in the Base64 alphabet, so unescaping is exact.
   */
  private static final String B64_CHARS = "+/=";
  private static final String B64_COOKIE_CHARS = "-_.";

  /**
   * @return the text URL-encoded as UTF-8 (form encoding); null for null
   */
  public static String forURL(String s)
  {
    if (s == null) { return null; }
    try
    {
      return URLEncoder.encode(s, UTF8);
    }
    catch (UnsupportedEncodingException muted)
    {
      return s;
    }
  }

  /**
   * @return the URL-encoded text decoded as UTF-8; the text itself when it is not validly
   *         encoded; null for null
   */
  public static String fromURL(String s)
  {
    if (s == null) { return null; }
    try
    {
      return URLDecoder.decode(s, UTF8);
    }
    catch (UnsupportedEncodingException muted)
    {
      return s;
    }
    catch (IllegalArgumentException e)
    {
      return s;
    }
  }

  /**
   * @return the text with the HTML special characters replaced by entities, fit for an
   *         element's text or a quoted attribute value; null for null
   */
  public static String forHTML(String s)
  {
    if (s == null) { return null; }
    StringBuilder sb = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * @return Base64 text with the characters a cookie value may not carry replaced
   */
  public static String forBase64TokenInClientCookie(String s)
  {
    return translate(s, B64_CHARS, B64_COOKIE_CHARS);
  }

  /**
   * Inverse of {@link #forBase64TokenInClientCookie(String)}
   */
  public static String fromBase64TokenInClientCookie(String s)
  {
    return translate(s, B64_COOKIE_CHARS, B64_CHARS);
  }

  private static String translate(String s, String from, String to)
  {
    if (s == null) { return null; }
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int idx = from.indexOf(chars[i]);
      if (idx >= 0) { chars[i] = to.charAt(idx); }
    }
    return new String(chars);
  }
}
