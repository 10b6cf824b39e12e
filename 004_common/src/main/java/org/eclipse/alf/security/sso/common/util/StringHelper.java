package org.eclipse.alf.security.sso.common.util;

import java.io.UnsupportedEncodingException;

public class StringHelper
{
  public static byte[] getUTF8Bytes(String string)
  {
    if (string == null) { return null; } 
    byte[] rc = null;
    try
    {
      // Every Java platform must support UTF-8, so the catch is never reached, and a non-null
      // input always yields a non-null array.
      rc = string.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException muted)
    {
    }
    return rc;    
  }

  /**
   * Tests if a String is empty (null or length 0)
   * @param string needs to be checked
   * @return true if string is null or empty
   */
  public static boolean isEmpty(String string) {
    return string == null || string.length() == 0;
  }

  /**
   * Tests if a String is not null and has a length > 0. 
   * @param string needs to be checked
   * @return true if string is not null and length > 0 
   */
  public static boolean isNotEmpty(String string) {
    return string != null && string.length() > 0;
  }  
  
  /**
   * Tests if a String is blank (i.e. null, 0 length or only whitespaces)
   * @param string needs to be checked
   * @return true if string is blank
   */
  public static boolean isBlank(String string) {
    return (string == null || string.trim().length() == 0);
  }

  public static boolean isNotBlank(String string) {
    return string != null && string.trim().length() > 0;
  }    

  /**
   * Converts an object to a String representation.
   * Returns "" if obj is null; otherwise obj.toString() 
   * @param obj
   * @return the String representation of obj or ""
   */
  public static String toNotNullString(Object obj) {
	  if (obj == null) return "";
	  return obj.toString();
  }
  
  /**
   * Compare two string for equality and support null strings.
   * null == "" for purpose of equality
   * @param s1
   * @param s2
   * @return true if s1 and s2 are equals or if both are null or ""
   */
  public static boolean isStringEqualExtended(String s1,String s2) {
    // Null and "" count as equal to each other. Whitespace-only strings are compared as they are.
    return ((s2 == null || s2.length() == 0) && (s1 == null || s1.length() == 0)) || 
           (s2 != null && s1 != null && s2.equals(s1)); 
  }
  
  public static boolean isStringEqualExtendedIgnoreCase(String s1,String s2) {
    return ((s2 == null || s2.length() == 0) && (s1 == null || s1.length() == 0)) || 
           (s2 != null && s1 != null && s2.equalsIgnoreCase(s1)); 
  }
  
  /**
   * Unquote a string of quotes if present
   * Only removes quotes if there are at leat 2 chars and the first and last char equals quote.
   * If only a present quote is present only one quote chars will not be removed.
   * Otherwise the unmodified string is returned.
   * @param s
   * @param quote
   * @return a possibly unquoted string
   */
  public static String unQuoteString(String s,char quote) {
    // Blank strings are returned unchanged even when the quote char is whitespace.
    if (StringHelper.isBlank(s)) return s;
    // A lone quote character is returned as is. Two quotes alone become "".
    if (s.length() < 2) return s;
    if (s.charAt(0) == quote && s.charAt(s.length()-1) == quote) {
      return s.substring(1,s.length()-1);
    }
    return s;
  }
  
  public static int calcHash(String s) {
    if (s == null) return 0;
    int hash = 0;
    final int numChar = s.length();
    for (int i = 0; i < numChar; i++) {
      // Same formula as String.hashCode, so non-null results equal s.hashCode(). "ab" gives
      // 31*97+98 = 3105.
      hash = 31 * hash + s.charAt(i);
    }
    return hash;
  }
  
  public static String simpleStringReplace(String aInput, String aOldPattern, String aNewPattern){

    // An empty pattern would be found at startIdx on every pass without advancing, so the loop
    // would never end. A null pattern throws NullPointerException instead.
    if ( aOldPattern.equals("") )
    {
      throw new IllegalArgumentException("Old pattern must have content.");
    }
  
    final StringBuilder result = new StringBuilder();
    //startIdx and idxOld delimit various chunks of aInput; these
    //chunks always end where aOldPattern begins
    int startIdx = 0;
    int idxOld = 0;
    // Matches are replaced left to right without overlap. Replacing "aa" with "b" in "aaa" gives
    // "ba".
    while( (idxOld = aInput.indexOf(aOldPattern, startIdx)) >= 0){
      //grab a part of aInput which does not include aOldPattern
      result.append( aInput.substring(startIdx, idxOld) );
      //add aNewPattern to take place of aOldPattern
      result.append( aNewPattern );
  
      //reset the startIdx to just after the current match, to see
      //if there are any further matches
      startIdx = idxOld + aOldPattern.length();
    }
    //the final chunk isn't followed by aOldPattern, so its
    //handled a special case
    result.append( aInput.substring(startIdx) );
    return result.toString();
  }

  public static boolean basicWildcardMatch(String pattern, String string)
  {
    return basicWildcardMatch(pattern, string, 0, 0);
  }
  
  private static boolean basicWildcardMatch(String pattern, String string, int patternStartIndex, int stringStartIndex)
  {
    int patternIndex = patternStartIndex;
    int stringIndex = stringStartIndex;
    final int patternLength = pattern.length();
    final int stringLength = string.length();
    boolean nextIsNotWildcard = false;
    char c;
    while (true)
    {
      if (stringIndex >= stringLength)
      {
          // if string is at end, remaining pattern must be
          // all wildcard characters
          while (patternIndex < patternLength)
          {
            // Only plain '*' may remain. An escaped star stops here and fails the match.
            if (pattern.charAt(patternIndex) != '*')
            {
              break;
            }
            patternIndex++;
          }
          if (patternIndex >= patternLength)
          {
            return true;
          }
          return false;
      }
      // Pattern used up while string characters remain.
      if (patternIndex >= patternLength)
      {
        return false;
      }

      c = pattern.charAt(patternIndex);

      if (!nextIsNotWildcard)
      {
        // An escape makes the next pattern character literal, even '*', '?' or '\\'. A trailing
        // escape leaves the pattern exhausted, so the match fails.
        if (c == '\\')
        {
          patternIndex++;
          nextIsNotWildcard = true;
          continue;
        }
        // '?' consumes exactly one character. The end-of-string check above means it never matches
        // an empty run.
        if (c == '?')
        {
          stringIndex++;
          patternIndex++;
          continue;
        }
        if (c == '*')
        {
          char cc = 0;
          if (patternIndex + 1 < patternLength)
          {
            cc = pattern.charAt(patternIndex + 1);
          }
          // Consecutive stars are collapsed into one before recursing. cc stays 0 when '*' is the
          // last pattern character.
          if (cc == '*')
          {
            patternIndex++;
            continue;
          }
          patternIndex++;
          // recursion
          for (int i = string.length(); i >= stringIndex; i--)
          {
            if (basicWildcardMatch(pattern, string, patternIndex, i))
            {
              return true;
            }
          }
          return false;
        }
      }
      else
      {
        nextIsNotWildcard = false;
      }
      if (c != string.charAt(stringIndex))
      {
        return false;
      }
      stringIndex++;
      patternIndex++;
    }
  }
  
  /**
   * Basic wildcard match that computes a match score of the pattern against
   * the string.
   * @param pattern to use for matching
   * @param string to match
   * @return a positive match score if the pattern matches the string. If the string is not matched at all
   * then a negative number is return. If a negative number is return the opposite value is the aproximate match score. 
   */ 
  
  public static int basicWildcardMatchWithMatchScoreIgnoreCase(String pattern, String string)
  {
    return basicWildcardMatchWithMatchScore(pattern, string, 0, 0, true);
  }

  public static int basicWildcardMatchWithMatchScore(String pattern, String string, boolean ignoreCase)
  {
    return basicWildcardMatchWithMatchScore(pattern, string, 0, 0, ignoreCase);
  }
  
  public static int basicWildcardMatchWithMatchScore(String pattern, String string)
  {
    return basicWildcardMatchWithMatchScore(pattern, string, 0, 0, false);
  }
  
  private static int basicWildcardMatchWithMatchScore(String pattern, String string, int patternStartIndex, int stringStartIndex, boolean ignoreCase)
  {
    int patternIndex = patternStartIndex;
    int stringIndex = stringStartIndex;
    final int patternLength = pattern.length();
    final int stringLength = string.length();
    boolean nextIsNotWildcard = false;
    char c;
    // Starting at 1 means a result is never 0. A match is always positive, and a failure is at
    // most -1. Only literal characters add to the count; '?' and '*' do not.
    int matchcount = 1;
    while (true)
    {
      if (stringIndex >= stringLength)
      {
          // if string is at end, remaining pattern must be
          // all wildcard characters
          while (patternIndex < patternLength)
          {
            if (pattern.charAt(patternIndex) != '*')
            {
              break;
            }
            patternIndex++;
          }
          // Negative when a non-'*' pattern character is left over.
          return patternIndex >= patternLength ? matchcount : -matchcount;
      }
      if (patternIndex >= patternLength)
      {
        return -matchcount;
      }

      c = pattern.charAt(patternIndex);

      if (!nextIsNotWildcard)
      {
        if (c == '\\')
        {
          patternIndex++;
          nextIsNotWildcard = true;
          continue;
        }
        if (c == '?')
        {
          stringIndex++;
          patternIndex++;
          continue;
        }
        if (c == '*')
        {
          char cc = 0;
          if (patternIndex + 1 < patternLength)
          {
            cc = pattern.charAt(patternIndex + 1);
          }
          if (cc == '*')
          {
            patternIndex++;
            continue;
          }
          patternIndex++;
          // recursion
          for (int i = string.length(); i >= stringIndex; i--)
          {
            final int recursiveMatchCount = basicWildcardMatchWithMatchScore(pattern, string, patternIndex, i, ignoreCase);
            if (recursiveMatchCount < 0) continue;
            // The first split that matches wins, trying the longest remainder first. The recursive
            // call starts its own count at 1, so each '*' level adds one. For example, "a*c"
            // against "abc" scores 2 here plus 2 from the call, giving 4.
            return matchcount + recursiveMatchCount;
          }
          return -matchcount;
        }
      }
      else
      {
        nextIsNotWildcard = false;
      }
      boolean charMismatch;
      if (ignoreCase)
      {
        // True when the characters differ. A difference ends the match with the negated count so
        // far.
        charMismatch = Character.toLowerCase(c) != Character.toLowerCase(string.charAt(stringIndex));
      }
      else
      {
        charMismatch = c != string.charAt(stringIndex);
      }       
      if (charMismatch)
      {
        return -matchcount;
      }
      stringIndex++;
      patternIndex++;
      matchcount++;
    }
  }  
}
