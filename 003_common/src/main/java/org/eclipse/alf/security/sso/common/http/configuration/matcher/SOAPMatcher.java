package org.eclipse.alf.security.sso.common.http.configuration.matcher;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.util.StringHelper;

/**
 * Matcher for SOAP WS-Addressing action SOAP HTTP header.
 *
 */
public class SOAPMatcher extends URIMatcher implements Cloneable {

    /*********************************************************************************
     * members
     *********************************************************************************
     */
    private static final Logger log =
        Logger.getLogger(SOAPMatcher.class);
	
    /*********************************************************************************
     * constants
     *********************************************************************************
     */

    public static final String DEFAULT_ACTION = "*";
    /**
     * Match-all defaults for the action: "*" in BASIC mode, ".*" in REGEX mode.
     */
    public static final String DEFAULT_ACTION_REGEX = ".*";

    /*********************************************************************************
     * variables
     *********************************************************************************
     */
    
    private String matchAction;
    private Pattern matchActionPattern;

    
    /*********************************************************************************
     * constructors
     *********************************************************************************
     */

    public SOAPMatcher() {
        super();
        reset();
    }
    
    public SOAPMatcher(AbstractMatcher.MatcherType matcherType) {
        super(matcherType);
        reset();
    }
    
    /**
     * The action is assigned after reset so that reset's default does not overwrite it. Unlike
     * setMatchAction, a blank action is stored as given here, and in REGEX mode a null action
     * makes Pattern.compile throw NullPointerException.
     */
    public SOAPMatcher(AbstractMatcher.MatcherType matcherType, String matchURI,
                       Set<URIMatcherHttpParamSet> matchParams, String matchAction)
            throws SSOException {
        super(matcherType, matchURI, matchParams);
        reset();

        this.matchAction = matchAction;
        
        if (matcherType == MatcherType.REGEX) {
            try {
                matchActionPattern = Pattern.compile(matchAction);
            } catch (PatternSyntaxException e) {
                String errorMessage = "Invalid regex pattern: \"" + matchAction + "\"";
                // The exception is not logged here; it travels as the cause of the SSOException.
                log.error(errorMessage);
                throw new SSOException(errorMessage, e);
            }
        }
    }

    /**
     * resetInternal runs before the null check. The compiled action pattern is shared with other.
     */
    public SOAPMatcher(SOAPMatcher other) {
        super(other);
        resetInternal();
        
        if (other == null)
            return;
        
        this.matchAction = other.matchAction;
        this.matchActionPattern = other.matchActionPattern;
    }

    /**
     * Only the URI and parameter state come from other. The action takes the match-all default for
     * the copied type.
     */
    public SOAPMatcher(URIMatcher other) {
        super(other);
        resetInternal();
    }

    /*********************************************************************************
     * public method declarations
     *********************************************************************************
     */	
    
    
    /******************************************** accessors **********************************************/
	
	public void reset() {
	    super.reset();
	    resetInternal();
	}
	
    /**
     * ".*" always compiles, so the empty catch is not reached.
     */
    private void resetInternal() {
        if (getMatcherType() == MatcherType.REGEX) {
            matchAction = SOAPMatcher.DEFAULT_ACTION_REGEX;
            try {
                matchActionPattern = Pattern.compile(matchAction);
            } catch (PatternSyntaxException e) {
                // ignore (should not happen)
            }
        } else if (getMatcherType() != MatcherType.BASIC) {
            throw new RuntimeException("Invalid matcher type: \"" + getMatcherType() + "\"");
        } else {
            matchAction = SOAPMatcher.DEFAULT_ACTION;
        }
    }

    /**
     * Returns true if the matcher will match everything, false otherwise.
     * In REGEX mode, true if action ".*" and the base matcher is a match-all,
     * while in BASIC mode and action is "*" and the base matcher is also 
     * match-all.
     * 
     * @return true or false
     */
    public boolean isMatchAllMatcher() {
        // Both the URI/parameter part and the action must be match-all.
        boolean superMatchAllMatcher = super.isMatchAllMatcher();
        String defaultPattern = getMatcherType() == MatcherType.REGEX ? 
                DEFAULT_ACTION_REGEX : DEFAULT_ACTION;
        
        return superMatchAllMatcher && matchAction.equals(defaultPattern);
    }

    
    
    /****************************************** matcher ******************************************/
    
	public boolean matches(String uri, Map<String,String[]> httpParamsMap, String action) {

	    // The action is tested only after the URI and parameters match. A null action therefore
	    // throws only when that first check passes.
	    if (!super.matches(uri, httpParamsMap))
	        return false;
	    
	    return matchAction(action);
	}

    /**
     * Match the action
     * 
     * @param action
     */
    public boolean matchAction(String action) {
        
        // Null is rejected explicitly rather than being passed to the pattern or wildcard helper.
        if (action == null)
            throw new NullPointerException("Action cannot be null");
        
        // REGEX mode leaves the stored score untouched.
        if (getMatcherType() == MatcherType.REGEX) {
            Matcher actionMatcher = matchActionPattern.matcher(action);
            
            if (actionMatcher != null &&
                actionMatcher.matches())
                return true;
            
            return false;
        }
        else if (getMatcherType() == MatcherType.BASIC)
        {
            int valueMatchScore = StringHelper.basicWildcardMatchWithMatchScore(matchAction, action);
            boolean matches = valueMatchScore >= 0;
            
            // The action score is added with weight 1 to whatever score the base match left. For
            // example, 40 plus an action score of 3 gives 43. If that score is null nothing is
            // added. A failed action leaves the stored score unchanged.
            if (matches) {
                Long matchScore = getMatchScore();
                if (matchScore != null) {
                    matchScore += valueMatchScore;
                    setMatchScore(matchScore);
                }
            }

            return matches;
        }
        else
        {
            log.error("Invalid matcher type: \"" + getMatcherType() + "\"");
            throw new RuntimeException("Invalid matcher type: \"" + getMatcherType() + "\"");
        }
    }

    /******************************************** accessors **********************************************/
	
    /**
     * @return the action regex pattern
     */
    public String getMatchAction() {
        return matchAction;
    }
    
    /**
     * @param matchAction the action regex pattern to set
     */
    public void setMatchAction(String matchAction) throws SSOException {
        // Blank input is stored as the match-all default for the type. In REGEX mode the stored
        // action is compiled, and a syntax error is logged and rethrown as SSOException.
        if (StringHelper.isBlank(matchAction))
            this.matchAction = getMatcherType() == MatcherType.REGEX ? DEFAULT_ACTION_REGEX : DEFAULT_ACTION;
        else
            this.matchAction = matchAction;
        
        if (getMatcherType() == MatcherType.REGEX) {
            try {
                matchActionPattern = Pattern.compile(this.matchAction);
            } catch (PatternSyntaxException e) {
                String errorString = "Invalid pattern while trying to set parameter name regex: " + matchAction;
                log.error(errorString, e);
                throw new SSOException(errorString, e);
            }
        }
    }
	
    /**
     * Gets the SOAP string match expression
     * 
     * @param uri
     * @param httpParamsMap
     * @param action
     * @return the string match expression
     */
    public static String getMatchExpressionAsString(String uri, Map<String, String[]> httpParamsMap, String action) {
        // The format is the URIMatcher expression followed by "##{soap.wsa.action=", the action
        // and "}". For example, action "a" adds "##{soap.wsa.action=a}". A null action is appended
        // as the text "null".
        StringBuilder sb = new StringBuilder();
        
        sb.append(URIMatcher.getMatchExpressionAsString(uri, httpParamsMap));
        
        // add action snippet
        sb.append("##{soap.wsa.action=");
        sb.append(action);
        sb.append('}');
        
        return sb.toString();
    }

    /**
     * Get the hash of the match expression for a given URI
     * match data and SOAP action.
     *
     * @param uri
     * @param httpParamsMap
     * @param action
     * @return the integer hash for the match expression
     */
    public static int calculateMatchExpressionsHash(String uri, Map<String, String[]> httpParamsMap, String action) {
        // The hash is of the full expression string, so equal expressions always give equal
        // hashes.
        return getMatchExpressionAsString(uri, httpParamsMap, action).hashCode();            
    }

    /**
     * String representation (baseURL?paramSet##{soap.wsa.action=regexAction for each parameter set)
     *
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        // This writes one segment per parameter set, joined with no separator. No closing '}' is
        // added, so this text differs from the string built by getMatchExpressionAsString.
        if (getMatchParams() != null && !getMatchParams().isEmpty()) {
            for (Iterator<URIMatcherHttpParamSet> iterator = getMatchParams().iterator(); iterator.hasNext();) {
                URIMatcherHttpParamSet paramSet = iterator.next();
    
                sb.append(getMatchURI());
                sb.append('?');
                sb.append(paramSet.toString());
                sb.append("##{soap.wsa.action=");
                sb.append(getMatchAction());
            }
            
            return sb.toString();
        }
        
        // With no parameter sets, only the URI and action are written.
        sb.append(getMatchURI());
        sb.append("##{soap.wsa.action=");
        sb.append(getMatchAction());
        
        return sb.toString();
    }
    
    /**
     * clone by way of the copy constructor
     *
     * @see java.lang.Object#clone()
     */
    public Object clone() {
        // This builds through the copy constructor, so the action and its compiled pattern come
        // along.
        return new SOAPMatcher(this);
    }
}
