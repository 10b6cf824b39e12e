package org.eclipse.alf.security.sso.common.util;

import java.nio.charset.Charset;

/**
 * Base64 encoding and decoding (RFC 2045 alphabet).
 */
public class Base64
{
  private static final Charset ASCII = Charset.forName("US-ASCII");

  /**
   * Encodes the bytes as Base64 text
   * @param data bytes to encode
   * @param lineSep true to break the text into lines of 76 characters separated by CRLF
   * @return the Base64 text; null for null data
   */
  public static String encodeToString(byte[] data, boolean lineSep)
  {
    if (data == null) { return null; }
    java.util.Base64.Encoder encoder = lineSep ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder();
    return new String(encoder.encode(data), ASCII);
  }

  /**
   * Decodes Base64 text; line breaks and other white space are skipped
   * @param s Base64 text
   * @return the decoded bytes; null for null or illegal input
   */
  public static byte[] decode(String s)
  {
    if (s == null) { return null; }
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (!Character.isWhitespace(c)) { sb.append(c); }
    }
    try
    {
      return java.util.Base64.getDecoder().decode(sb.toString());
    }
    catch (IllegalArgumentException e)
    {
      return null;
    }
  }
}
