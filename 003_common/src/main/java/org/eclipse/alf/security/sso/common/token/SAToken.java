/*
 * A short-lived subject token that carries a subject name, an issuer kind, a hex id and a validity
 * window from notBefore to notOnOrAfter. The lifetime constructors stamp the window from the
 * current clock and draw a 6-byte id from a shared SHA1PRNG. The explicit constructors store the
 * window and id exactly as given, which is how SATokenFactory rebuilds a decrypted token. Each
 * instance owns an SAPolicy and an SAPolicyValidator, and isExpired asks that validator to judge
 * the token against that policy. Equality ignores the id, the policy and the validator.
 */
package org.eclipse.alf.security.sso.common.token;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;

import org.eclipse.alf.security.sso.common.ExtendedResult;
import org.eclipse.alf.security.sso.common.token.sa.policy.SAPolicy;
import org.eclipse.alf.security.sso.common.token.sa.policy.validator.SAPolicyValidator;
import org.eclipse.alf.security.sso.common.util.SSOHelper;
import org.eclipse.alf.security.sso.common.util.StringHelper;

public class SAToken {

    /**
     * SATokenFactory writes Gatekeeper as issuer byte 0 and every other value as byte 1, which it
     * reads back as Idp. A newly added value would therefore come back as Idp after a round trip.
     */
    public static enum Issuer {
        Gatekeeper,
        Idp,
    }

	/**
	 * Shared id generator for all instances; only the lifetime constructor draws from it.
	 */
	private static SecureRandom prng;

	static {
		try {
			prng = SecureRandom.getInstance("SHA1PRNG");
			prng.generateSeed(6);
		} catch (NoSuchAlgorithmException e) {
			// Should never happen
		}
		
	}
	
    /**
     * Lifetime in seconds for the no-arg constructor: 300 gives a five-minute window.
     */
    private static long DEFAULT_LIFETIME = 300l;

    private Issuer issuer;
    private String id;
    private String subjectName;
    private Date notBefore;
    private Date notOnOrAfter;
    
    /**
     * Field initializers run for every constructor, so tokens built with explicit dates, including
     * decoded ones, also start with a fresh default policy and validator.
     */
    private SAPolicy tokenPolicy = new SAPolicy();
    private SAPolicyValidator tokenValidator = new SAPolicyValidator();
    
    public SAToken() {
        this("", DEFAULT_LIFETIME, Issuer.Gatekeeper);
    }

    public SAToken(String username, long lifetimeInSeconds) {
        this(username, lifetimeInSeconds, Issuer.Gatekeeper);
    }

    public SAToken(String subjectName, long lifetimeInSeconds, Issuer issuer) {
        this.issuer = issuer;
        this.subjectName = subjectName;

        // A negative lifetime is clamped to zero, which makes notOnOrAfter equal to notBefore.
        if (lifetimeInSeconds < 0) {
            lifetimeInSeconds = 0;
        }

        long now = System.currentTimeMillis();

        this.notBefore = new Date(now);
        // Seconds are converted to milliseconds: a lifetime of 300 gives notOnOrAfter = now +
        // 300000.
        this.notOnOrAfter = new Date(now + lifetimeInSeconds * 1000);
        
        // Six bytes match the fixed 6-byte id field that SATokenFactory writes into the token
        // header and splits back out.
        byte[] idbytes = new byte[6];
        prng.nextBytes(idbytes);

        this.id = SSOHelper.toHex(idbytes);
    }

    /**
     * Values are stored unchecked with no clamping. Dates may be null, and equals and hashCode
     * tolerate that.
     */
    public SAToken(String subjectName, Date notBefore, Date notOnOrAfter, Issuer issuer, String id) {
        this.subjectName = subjectName;
        this.notBefore = notBefore;
        this.notOnOrAfter = notOnOrAfter;
        this.issuer = issuer;
        this.id = id;
    }

    /**
     * Takes epoch milliseconds, the form SATokenFactory decodes from the token body.
     */
    public SAToken(String subjectName, long notBefore, long notOnOrAfter, Issuer issuer, String id) {
        this.subjectName = subjectName;
        this.notBefore = new Date(notBefore);
        this.notOnOrAfter = new Date(notOnOrAfter);
        this.issuer = issuer;
        this.id = id;
    }

    /**
     * Copy constructor
     */
    public SAToken(SAToken other) {
        // Starts from the defaults, so a null source yields a fresh Gatekeeper token with an empty
        // subject, a new id and a 300-second window.
        this("", DEFAULT_LIFETIME, Issuer.Gatekeeper);
        if (other != null) {
            this.issuer = other.issuer;
            this.subjectName = other.subjectName;
            this.id = other.id;
            // The dates are cloned so later mutation of either token's Date objects does not
            // affect the other. A null source date leaves the freshly stamped date in place
            // instead of copying the null.
            if (other.notBefore != null) {
                this.notBefore = (Date) other.notBefore.clone();
            }
            if (other.notOnOrAfter != null) {
                this.notOnOrAfter = (Date) other.notOnOrAfter.clone();
            }
            
            // A null policy or validator in the source keeps the new defaults; non-null ones are
            // copied through their own clone methods.
            if (other.tokenPolicy != null) {
            	this.tokenPolicy = (SAPolicy) other.tokenPolicy.clone();
            }
            if (other.tokenValidator != null) {
            	this.tokenValidator = (SAPolicyValidator) other.tokenValidator.clone();
            }
        }
    }
    
    /**
     * Gets the default SATokenPolicy instance
     * @return the default SATokenPolicy instance
     */
    public static SAPolicy getDefaultSATokenPolicy() {
    	// Returns a new instance on every call, so callers can change it without affecting other
    	// tokens.
    	return new SAPolicy();
    }
    
    /**
     * Gets the default SATokenPolicyValidator instance
     * @return the default SATokenPolicyValidator instance
     */    
    public static SAPolicyValidator getDefailtSATokenPolicyValidator() {
    	return new SAPolicyValidator();
    }
    
    /**
     * Returns true if the token is expired
     * @return true if the token is expired
     */
    public boolean isExpired() {
    	// Any result that is not a success counts as expired, so an error code from the validator
    	// also reads as expired.
    	ExtendedResult result = tokenValidator.validateExpiration(this, tokenPolicy);
    	return !result.isSuccess(); 
    }
       
    @Override
    public Object clone() {
        return new SAToken(this);
    }  

    @Override
    public boolean equals(Object other) {

        if (other == null || !(other instanceof SAToken)) {
            return false;
        }

        SAToken otherSAToken = (SAToken) other;

        // The enum constants are singletons, so comparing references is enough.
        if (this.issuer != otherSAToken.issuer) {
            return false;
        }

        if (!StringHelper.isStringEqualExtended(this.subjectName, otherSAToken.subjectName)) {
            return false;
        }

        // Two null dates count as equal; one null date and one set date do not.
        boolean notBeforeEqual = (this.notBefore == null && otherSAToken.notBefore == null) ||
                                 (this.notBefore != null && otherSAToken.notBefore != null && otherSAToken.notBefore.equals(this.notBefore));

        if (!notBeforeEqual) {
            return false;
        }

        boolean notOnOrAfterEqual = (this.notOnOrAfter == null && otherSAToken.notOnOrAfter == null) ||
                                    (this.notOnOrAfter != null && otherSAToken.notOnOrAfter != null && otherSAToken.notOnOrAfter.equals(this.notOnOrAfter));

        if (!notOnOrAfterEqual) {
            return false;
        }

        // The id, policy and validator are not compared, so two tokens with different ids can
        // still be equal.
        return true;
    }
    
    @Override
    public int hashCode() {
        // The subject name is left out of the hash. This still agrees with equals, because equal
        // tokens share the issuer and both dates.
        int result = (issuer == null) ? 0 : issuer.hashCode();
        result = 31 * result + (notBefore == null ? 0 : notBefore.hashCode());
        result = 31 * result + (notOnOrAfter == null ? 0 : notOnOrAfter.hashCode());
        return result;
    }

    @Override
    public String toString() {
    	// Returns the subject name only, which can be empty, or null when it was passed to an
    	// explicit constructor.
    	return getSubjectName();
    }

    public Issuer getIssuer() {
        return issuer;
    }

    public String getId() {
        return id;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public Date getNotOnOrAfter() {
        return notOnOrAfter;
    }

	/**
	 * @return the tokenPolicy
	 */
	public SAPolicy getTokenPolicy() {
		return tokenPolicy;
	}

	/**
	 * @param tokenPolicy the tokenPolicy to set
	 */
	public void setTokenPolicy(SAPolicy tokenPolicy) {
		this.tokenPolicy = tokenPolicy;
	}

	/**
	 * @return the tokenValidator
	 */
	public SAPolicyValidator getTokenValidator() {
		return tokenValidator;
	}

	/**
	 * @param tokenValidator the tokenValidator to set
	 */
	public void setTokenValidator(SAPolicyValidator tokenValidator) {
		// isExpired calls this validator directly, so it must be non-null whenever isExpired is
		// used.
		this.tokenValidator = tokenValidator;
	}
    
}
