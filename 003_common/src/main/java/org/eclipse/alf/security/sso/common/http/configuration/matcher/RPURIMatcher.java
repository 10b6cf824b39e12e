/*
 * Matches an RPURI, given whole or as its type, realm and instance parts, against three patterns
 * read either as basic wildcards or as Java regular expressions depending on the matcher type from
 * AbstractMatcher. The constructors, reset and the three setters keep each string pattern and, in
 * REGEX mode, its compiled Pattern in step. matches reads whichever form the current type needs.
 * In BASIC mode a successful match stores a weighted score in the inherited match score so
 * matchers can be ranked. toString and compareTo order matchers by the RPURI text built from the
 * three patterns.
 */
package org.eclipse.alf.security.sso.common.http.configuration.matcher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.RPURI;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.util.StringHelper;

/**
 * Natural ordering through compareTo follows the string form, not the match score, so sorting
 * matchers does not rank them by how closely they matched.
 */
public class RPURIMatcher extends AbstractMatcher implements Cloneable, Comparable<RPURIMatcher> {

    /*********************************************************************************
     * members
     *********************************************************************************
     */
    private static final Logger log =
        Logger.getLogger(RPURIMatcher.class);
	
    /*********************************************************************************
     * constants
     *********************************************************************************
     */

    public static final String DEFAULT_REGEX_STRING         = "*";
    public static final String DEFAULT_REGEX_STRING_REGEX   = ".*";

    /*********************************************************************************
     * variables
     *********************************************************************************
     */
    
    protected String regexType;
    protected String regexRealm;
    protected String regexInstance;

    /**
     * Compiled forms of the three patterns, built and read only in REGEX mode; in BASIC mode they
     * keep whatever they held before.
     */
    protected Pattern regexTypePattern;
    protected Pattern regexRealmPattern;
    protected Pattern regexInstancePattern;
    
    
    /*********************************************************************************
     * constructors
     *********************************************************************************
     */

    public RPURIMatcher() {
        super();
        // super() sets the type to BASIC, so reset sets all three patterns to "*".
        reset();
    }
    
    public RPURIMatcher(AbstractMatcher.MatcherType matcherType) {
        super(matcherType);
        // reset runs after super(matcherType) so it picks, and in REGEX mode compiles, the
        // defaults of that type.
        reset();
    }
    
    public RPURIMatcher(RPURIMatcher other) {
        super(other);
        // Type and score are already copied by super(other); resetInternal lays down defaults for
        // that type, which the copies below then overwrite.
        resetInternal();
        
        if (other == null)
            return;
        
        this.regexType = other.regexType;
        this.regexRealm = other.regexRealm;
        this.regexInstance = other.regexInstance;
        // The compiled Patterns are shared with the source rather than recompiled; Pattern is
        // immutable, so both matchers can use them.
        this.regexTypePattern = other.regexTypePattern;
        this.regexRealmPattern = other.regexRealmPattern;
        this.regexInstancePattern = other.regexInstancePattern;
    }

    public RPURIMatcher(String regexType, String regexRealm, String regexInstance) {

        // With no explicit super call, the implicit super() makes this a BASIC matcher, so the
        // setters store the three patterns as wildcards and compile nothing.
        try {
            reset();
            setRegexType(regexType);
            setRegexRealm(regexRealm);
            setRegexInstance(regexInstance);
        } catch (SSOException e) {
            // ignore, this should not happen
        }
    }
    
	public RPURIMatcher(MatcherType matcherType, String regexType, String regexRealm, String regexInstance) 
        throws SSOException {
		super(matcherType);
        // reset first gives every field the default of the given type, so blank arguments keep the
        // match-all pattern. An invalid regex in REGEX mode makes the setter throw SSOException
        // out of the constructor.
        reset();

        setRegexType(regexType);
		setRegexRealm(regexRealm);
		setRegexInstance(regexInstance);
	}

	
	
    /*********************************************************************************
     * public method declarations
     *********************************************************************************
     */	
    
    
    /******************************************** accessors **********************************************/
	
	public void reset() {
	    // Clears the score before reapplying the type's defaults. setMatcherType does not touch
	    // the patterns, so reset is what realigns them with a new type.
	    super.reset();
	    resetInternal();
	}
	
    private void resetInternal() {
        // ".*" is a valid regex, so these compiles succeed and the catch is not reached in
        // practice.
        if (getMatcherType() == MatcherType.REGEX) {
            try {
                regexType = RPURIMatcher.DEFAULT_REGEX_STRING_REGEX;
                regexRealm = RPURIMatcher.DEFAULT_REGEX_STRING_REGEX;
                regexInstance = RPURIMatcher.DEFAULT_REGEX_STRING_REGEX;
                regexTypePattern = Pattern.compile(regexType);
                regexRealmPattern = Pattern.compile(regexRealm);
                regexInstancePattern = Pattern.compile(regexInstance);
            } catch (PatternSyntaxException e) {
                return;
            }
        } else if (getMatcherType() != MatcherType.BASIC) {
            // MatcherType has only two constants, so this branch is reached only for a null type.
            throw new RuntimeException("Invalid matcher type:" + getMatcherType());
        } else {
            regexType = RPURIMatcher.DEFAULT_REGEX_STRING;
            regexRealm = RPURIMatcher.DEFAULT_REGEX_STRING;
            regexInstance = RPURIMatcher.DEFAULT_REGEX_STRING;
        }
    }

    /**
     * Returns true if the matcher will match everything, false otherwise.
     * In REGEX mode, true if all three patterns are ".*", while in BASIC mode
     * true if all three patterns are "*".
     * 
     * @return true or false
     */
    public boolean isMatchAllMatcher() {
        String defaultPattern = getMatcherType() == MatcherType.REGEX ? 
                DEFAULT_REGEX_STRING_REGEX : DEFAULT_REGEX_STRING;
        
        // Compares strings with the type's default, so a pattern that matches everything but is
        // written differently, such as "(.*)", keeps this false.
        return regexType.equals(defaultPattern) && 
               regexRealm.equals(defaultPattern) &&
               regexInstance.equals(defaultPattern);
    }

    
    /****************************************** matcher ******************************************/
    
    public boolean matches(RPURI rpuri) {
        // A null RPURI counts as no match and leaves the stored score as it was.
        if (rpuri == null)
            return false;
        
        // The parts are passed to the three-string overload in the same type, realm, instance
        // order as the patterns.
        return matches(rpuri.getType(), rpuri.getRealm(), rpuri.getInstance());
    }

	public boolean matches(String type, String realm, String instance) {

	    // On this path the score is cleared to null and never set, so only BASIC matches carry a
	    // score. matches() requires each pattern to cover its whole part.
	    if (getMatcherType() == MatcherType.REGEX) {
	        setMatchScore(null);
	        Matcher typeMatcher = regexTypePattern.matcher(type);
	        Matcher realmMatcher = regexRealmPattern.matcher(realm);
	        Matcher instanceMatcher = regexInstancePattern.matcher(instance);
	        
	        if (typeMatcher != null &&
	            realmMatcher != null &&
	            instanceMatcher != null &&
	            typeMatcher.matches() &&
	            realmMatcher.matches() &&
	            instanceMatcher.matches())
	            return true;
	        
	        return false;
	    }
	    else if (getMatcherType() == MatcherType.BASIC)
	    {
	        // This overload takes no ignore-case flag; a negative result means that part did not
	        // match.
	        int typeMatchScore = StringHelper.basicWildcardMatchWithMatchScore(regexType, type);
	        int realmMatchScore = StringHelper.basicWildcardMatchWithMatchScore(regexRealm, realm);
	        int instanceMatchScore = StringHelper.basicWildcardMatchWithMatchScore(regexInstance, instance);
	        boolean matches = typeMatchScore >= 0 && realmMatchScore >= 0 && instanceMatchScore >= 0;
	        
            if (matches) {
                // Type is weighted 100, realm 10 and instance 1: part scores of 2, 1 and 4 give
                // 200 + 10 + 4 = 214.
                Long matchScore = new Long(typeMatchScore * 100 + realmMatchScore * 10 + instanceMatchScore);
                setMatchScore(matchScore);
            } else {
                // -1 marks a failed match, as AbstractMatcher documents, and replaces any earlier
                // score.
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
     * @return the type regex pattern
     */
    public String getRegexType() {
        return regexType;
    }

    /**
     * @param regexType the type regex pattern to set
     */
    public void setRegexType(String regexType) throws SSOException {
        
        // Blank input is stored as the default for the matcher type.
        if (StringHelper.isBlank(regexType))
            this.regexType = getMatcherType() == MatcherType.REGEX ? DEFAULT_REGEX_STRING_REGEX : DEFAULT_REGEX_STRING;
        else
            this.regexType = regexType;

        // In REGEX mode the stored pattern, default included, is compiled now, so a syntax error
        // is logged and thrown here as SSOException rather than showing up in matches.
        if (getMatcherType() == MatcherType.REGEX) {
            try {
                regexTypePattern = Pattern.compile(this.regexType);
            } catch (PatternSyntaxException e) {
                String errorString = "Invalid pattern while trying to set RPURI type regex: " + regexType;
                log.error(errorString, e);
                throw new SSOException(errorString, e);
            }
        }    
    }

    /**
     * @return the realm regex pattern
     */
    public String getRegexRealm() {
        return regexRealm;
    }

    /**
     * @param regexRealm the realm regex pattern to set
     */
    public void setRegexRealm(String regexRealm) throws SSOException {

        // Blank input becomes the default of the current type, as for the type pattern.
        if (StringHelper.isBlank(regexRealm))
            this.regexRealm = getMatcherType() == MatcherType.REGEX ? DEFAULT_REGEX_STRING_REGEX : DEFAULT_REGEX_STRING;
        else
            this.regexRealm = regexRealm;
        
        if (getMatcherType() == MatcherType.REGEX) {
            try {
                regexRealmPattern = Pattern.compile(this.regexRealm);
            } catch (PatternSyntaxException e) {
                String errorString = "Invalid pattern while trying to set RPURI realm regex: " + regexRealm;
                log.error(errorString, e);
                throw new SSOException(errorString, e);
            }
        }    
    }

    /**
     * @return the instance regex pattern
     */
    public String getRegexInstance() {
        return regexInstance;
    }

    /**
     * @param regexInstance the instance regex pattern to set
     */
    public void setRegexInstance(String regexInstance) throws SSOException {

        if (StringHelper.isBlank(regexInstance))
            this.regexInstance = getMatcherType() == MatcherType.REGEX ? DEFAULT_REGEX_STRING_REGEX : DEFAULT_REGEX_STRING;
        else
            this.regexInstance = regexInstance;
        
        // The instance pattern follows the same compile, log and rethrow rule as the other two
        // setters.
        if (getMatcherType() == MatcherType.REGEX) {
            try {
                regexInstancePattern = Pattern.compile(this.regexInstance);
            } catch (PatternSyntaxException e) {
                String errorString = "Invalid pattern while trying to set RPURI instance regex: " + regexInstance;
                log.error(errorString, e);
                throw new SSOException(errorString, e);
            }
        }    
    }

	
	/**
	 * Get the hash of the match expression for a given RPURI
     *
	 * @param realm
	 * @param type
	 * @param instance
	 * @return the integer hash for the match expressions
	 */
	public static int calculateMatchExpressionsHash(String realm, String type, String instance) {
	    // The arguments are joined realm first, then type, then instance, with no separator, so
	    // ("a","bc","d") and ("ab","c","d") hash alike. A null part is joined as "null".
	    return (realm + type + instance).hashCode();            
	}

	/**
     * String representation, as the RPURI built from the three patterns
     *
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // The text comes from RPURI.createRPURI, so it depends on how RPURI formats its parts;
        // compareTo relies on this same text.
        return RPURI.createRPURI(regexType, regexRealm, regexInstance).toString();
    }
    
    /**
     * clone by way of the copy constructor
     *
     * @see java.lang.Object#clone()
     */
    public Object clone() {
        // Built with the copy constructor, which carries over the type, score and all three
        // patterns.
        RPURIMatcher cloned = new RPURIMatcher(this);
        
        return cloned;
    }

    /**
     * Compare RPURI matchers by comparing their string representations.
     * 
     * @param o the other RPURI matcher
     * @return the lexicographic difference
     */
    public int compareTo(RPURIMatcher o) {
        // Any matcher sorts after null.
        if (o == null)
            return 1;
        
        // Compares the string forms lexicographically. toString does not include the type, so a
        // BASIC and a REGEX matcher with the same pattern text compare as 0.
        return this.toString().compareTo(o.toString());
    }
}
