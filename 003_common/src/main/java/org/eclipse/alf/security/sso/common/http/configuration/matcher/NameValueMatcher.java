/*
 * Matches a name and value pair against two patterns, read either as basic wildcards or as Java
 * regular expressions depending on the matcher type inherited from AbstractMatcher. The
 * constructors, reset and the two setters keep the string patterns and, in REGEX mode, their
 * compiled Pattern objects in step. matches reads whichever form the current type needs. In BASIC
 * mode matches also records a combined score in the inherited match score, so callers can rank
 * several matchers that accept the same pair.
 */
package org.eclipse.alf.security.sso.common.http.configuration.matcher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.util.StringHelper;

public class NameValueMatcher extends AbstractMatcher implements Cloneable {

    /*********************************************************************************
     * members
     *********************************************************************************
     */
    private static final Logger log =
        Logger.getLogger(NameValueMatcher.class);
	
    /*********************************************************************************
     * constants
     *********************************************************************************
     */

    public static final String DEFAULT_REGEX_STRING         = "*";
    /**
     * Regex counterpart of the "*" default: any string, the empty one included, matches ".*" as a
     * whole.
     */
    public static final String DEFAULT_REGEX_STRING_REGEX   = ".*";
    public static final boolean DEFAULT_IGNORE_CASE         = false;

    /*********************************************************************************
     * variables
     *********************************************************************************
     */
    
    protected String regexName;
    protected String regexValue;

    /**
     * Compiled forms of regexName and regexValue, built and read only in REGEX mode; in BASIC mode
     * they keep whatever they held before.
     */
    protected Pattern regexNamePattern;
    protected Pattern regexValuePattern;
    
    /**
     * Passed to the basic wildcard match of the name and of the value. The REGEX path does not
     * read them, so case handling there has to come from the pattern itself.
     */
    protected boolean ignoreCaseName;
    protected boolean ignoreCaseValue;
    
    /*********************************************************************************
     * constructors
     *********************************************************************************
     */

    public NameValueMatcher() {
        super();
        // super() fixes the type to BASIC, so reset sets both patterns to "*".
        reset();
    }
    
    public NameValueMatcher(AbstractMatcher.MatcherType matcherType) {
        super(matcherType);
        // reset runs after super(matcherType) so that resetInternal picks, and in REGEX mode
        // compiles, the defaults of the given type.
        reset();
    }
    
    public NameValueMatcher(NameValueMatcher other) {
        super(other);
        // super(other) has already copied the type and score; resetInternal lays down defaults for
        // that type, which the copies below then overwrite.
        resetInternal();
        
        if (other == null)
            return;
        
        this.regexName = other.regexName;
        this.regexValue = other.regexValue;
        // The compiled Patterns are shared with the source rather than recompiled;
        // java.util.regex.Pattern is immutable, so both matchers can use them.
        this.regexNamePattern = other.regexNamePattern;
        this.regexValuePattern = other.regexValuePattern;
        this.ignoreCaseName = other.ignoreCaseName;
        this.ignoreCaseValue = other.ignoreCaseValue;
    }

	public NameValueMatcher(MatcherType matcherType, String regexName, String regexValue) 
        throws SSOException {

		super(matcherType);
        // reset first gives every field the default of the type, so a blank name or value keeps
        // the match-all pattern. In REGEX mode an invalid pattern makes the setter throw
        // SSOException out of the constructor.
        reset();

        setRegexName(regexName);
		setRegexValue(regexValue);
	}

	
	
    /*********************************************************************************
     * public method declarations
     *********************************************************************************
     */	
    
    
    /******************************************** accessors **********************************************/
	
	public void reset() {
	    // The score is cleared before the type's defaults are applied. setMatcherType alone does
	    // not touch the patterns, so reset is what brings the strings and compiled Patterns in
	    // line with a new type.
	    super.reset();
	    resetInternal();
	}
	
    private void resetInternal() {
        ignoreCaseName = DEFAULT_IGNORE_CASE;
        ignoreCaseValue = DEFAULT_IGNORE_CASE;
        // ".*" is a valid regex, so these compiles succeed and the catch is not reached in
        // practice.
        if (getMatcherType() == MatcherType.REGEX) {
            try {
                regexName = NameValueMatcher.DEFAULT_REGEX_STRING_REGEX;
                regexValue = NameValueMatcher.DEFAULT_REGEX_STRING_REGEX;
                regexNamePattern = Pattern.compile(regexName);
                regexValuePattern = Pattern.compile(regexValue);
            } catch (PatternSyntaxException e) {
                return;
            }
        } else if (getMatcherType() != MatcherType.BASIC) {
            // MatcherType has only REGEX and BASIC, so this branch is reached only for a null
            // type.
            throw new RuntimeException("Invalid matcher type:" + getMatcherType());
        } else {
            regexName = NameValueMatcher.DEFAULT_REGEX_STRING;
            regexValue = NameValueMatcher.DEFAULT_REGEX_STRING;
        }
    }

    /**
     * Returns true if the matcher will match everything, false otherwise.
     * In REGEX mode, true if both patterns are ".*", while in BASIC mode
     * true if both patterns are "*".
     * 
     * @return true or false
     */
    public boolean isMatchAllMatcher() {
        String defaultPattern = getMatcherType() == MatcherType.REGEX ? 
                DEFAULT_REGEX_STRING_REGEX : DEFAULT_REGEX_STRING;

        // This is a plain string comparison with the default, so an equivalent regex such as
        // "(.*)" is not treated as match-all.
        return regexName.equals(defaultPattern) && 
               regexValue.equals(defaultPattern);
    }

    
    /****************************************** matcher ******************************************/
    
	public boolean matches(String name, String value) {

	    // On this path the score is cleared to null and never set, so regex matches carry no
	    // score. matches() requires each pattern to cover the whole input string, not just part of
	    // it.
	    if (getMatcherType() == MatcherType.REGEX) {
	        setMatchScore(null);
	        Matcher nameMatcher = regexNamePattern.matcher(name);
	        Matcher valueMatcher = regexValuePattern.matcher(value);
	        
	        if (nameMatcher != null &&
	            valueMatcher != null &&
	            nameMatcher.matches() &&
	            valueMatcher.matches())
	            return true;
	        
	        return false;
	    }
	    else if (getMatcherType() == MatcherType.BASIC)
	    {
	        // A negative result means that side did not match; each side is matched with its own
	        // ignore-case flag.
	        int nameMatchScore = StringHelper.basicWildcardMatchWithMatchScore(regexName, name, ignoreCaseName);
	        int valueMatchScore = StringHelper.basicWildcardMatchWithMatchScore(regexValue, value, ignoreCaseValue);
	        boolean matches = nameMatchScore >= 0 && valueMatchScore >= 0;
	        
            if (matches) {
                // The name score is weighted ten times the value score: a name score of 3 and a
                // value score of 5 give 35.
                Long matchScore = new Long(nameMatchScore * 10 + valueMatchScore);
                setMatchScore(matchScore);
            } else {
                // Failure is stored as -1, the value AbstractMatcher documents for a failed match,
                // and it replaces any earlier score.
                Long matchScore = new Long(-1);
                setMatchScore(matchScore);
            }

            return matches;
	    }
	    else
	    {
	        throw new RuntimeException("Invalid matcher type: \"" + getMatcherType() + "\"");
	    }
	}

    /******************************************** accessors **********************************************/
	
    /**
     * @return the name regex pattern
     */
    public String getRegexName() {
        return regexName;
    }

    /**
     * @param regexName the name regex pattern to set
     */
    public void setRegexName(String regexName) throws SSOException {
        
        // Blank input is stored as the match-all default for the current type.
        if (StringHelper.isBlank(regexName))
            this.regexName = getMatcherType() == MatcherType.REGEX ? DEFAULT_REGEX_STRING_REGEX : DEFAULT_REGEX_STRING;
        else
            this.regexName = regexName;

        // In REGEX mode the stored pattern, default included, is compiled at once, so a syntax
        // error is logged and thrown here as SSOException rather than showing up later in matches.
        if (getMatcherType() == MatcherType.REGEX) {
            try {
                regexNamePattern = Pattern.compile(this.regexName);
            } catch (PatternSyntaxException e) {
                String errorString = "Invalid pattern while trying to set RPURI type regex: " + regexName;
                log.error(errorString, e);
                throw new SSOException(errorString, e);
            }
        }    
    }

    /**
     * @return the value regex pattern
     */
    public String getRegexValue() {
        return regexValue;
    }

    /**
     * @param regexValue the value regex pattern to set
     */
    public void setRegexValue(String regexValue) throws SSOException {

        // Same rule as for the name: blank input becomes the default of the current type.
        if (StringHelper.isBlank(regexValue))
            this.regexValue = getMatcherType() == MatcherType.REGEX ? DEFAULT_REGEX_STRING_REGEX : DEFAULT_REGEX_STRING;
        else
            this.regexValue = regexValue;
        
        if (getMatcherType() == MatcherType.REGEX) {
            try {
                regexValuePattern = Pattern.compile(this.regexValue);
            } catch (PatternSyntaxException e) {
                String errorString = "Invalid pattern while trying to set value regex: " + regexValue;
                log.error(errorString, e);
                throw new SSOException(errorString, e);
            }
        }    
    }

    public boolean getIgnoreCaseName() {
        return ignoreCaseName;
    }

    public void setIgnoreCaseName(boolean ignoreCaseName) {
        this.ignoreCaseName = ignoreCaseName;
    }

    public boolean getIgnoreCaseValue() {
        return ignoreCaseValue;
    }

    public void setIgnoreCaseValue(boolean ignoreCaseValue) {
        this.ignoreCaseValue = ignoreCaseValue;
    }

	
	/**
	 * Get the hash of the match expression for a given name and value
     *
	 * @param name matched name
	 * @param value matched value
	 * @return the integer hash for the match expressions
	 */
	public static int calculateMatchExpressionsHash(String name, String value) {
	    // Name and value are joined with no separator, so ("ab","c") and ("a","bc") give the same
	    // hash. A null argument is joined as the text "null".
	    return (name + value).hashCode();            
	}

	/**
     * String representation (regexName=regexValue)
     *
     */
    public String toString() {
        // Shows the stored patterns in either mode; for example, a fresh BASIC matcher gives
        // "*=*".
        return regexName + "=" + regexValue ;
    }
    
    /**
     * clone by way of the copy constructor
     *
     */
    public Object clone() {
        // Copies through the copy constructor instead of Object.clone, carrying over the type,
        // score, patterns and case flags.
        NameValueMatcher cloned = new NameValueMatcher(this);
        
        return cloned;
    }

}
