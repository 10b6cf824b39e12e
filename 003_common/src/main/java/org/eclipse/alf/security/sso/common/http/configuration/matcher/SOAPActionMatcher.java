package org.eclipse.alf.security.sso.common.http.configuration.matcher;

import org.eclipse.alf.security.sso.common.SSOException;

/**
 * Matcher specific for SOAP Action value. Internally it uses the
 * functionality of SimpleStringMatcher superclass. It differs
 * from URIMatcher in that the URI matcher uses the URI and HTTP parameters
 * to build the match data structure, while this one uses only the
 * SOAP Action value regex.
 * 
 * @deprecated
 */
@Deprecated
public class SOAPActionMatcher extends SimpleStringMatcher implements Cloneable {

    /*********************************************************************************
     * public method declarations
     *********************************************************************************
     */	
    public SOAPActionMatcher() {
        super();
    }

    /**
     * All state lives in the superclass, so the superclass copy constructor copies everything.
     */
    public SOAPActionMatcher(SOAPActionMatcher other) {
        super(other);
    }

    public SOAPActionMatcher(MatcherType matcherType) {
        super(matcherType);
    }

	/**
	 * Constructor with matcher type and SOAP action regex
	 * @param matcherType
	 * @param regexString
	 * @throws SSOException when the regex cannot be set
	 */
	public SOAPActionMatcher(MatcherType matcherType, String regexString)
		throws SSOException {
		super(matcherType, regexString);
	}

    /**
     * Returns the soap action regex
     * 
     * @return the soap action regex
     */
    public String getSOAPActionRegex() {
        // Alias kept so callers can use SOAP-action naming. The value is the superclass regex
        // string.
        return super.getRegexString();
    }

    /**
     * Sets the SOAP Action regex
     * 
     * @param soapActionRegex
	 * @throws SSOException 
     */
    public void setSOAPActionRegex(String soapActionRegex) throws SSOException {
        // Validation and the exceptions thrown are those of setRegexString.
        super.setRegexString(soapActionRegex);
    }
    
    /**
     * 
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return super.toString();
    }
    
    /**
     * clone by way of the copy constructor
     * 
     * @see java.lang.Object#clone()
     */
    public Object clone() {
        // Overridden so the copy keeps the SOAPActionMatcher runtime type.
        SOAPActionMatcher cloned = new SOAPActionMatcher(this);
        
        return cloned;
    }
	
	
}
