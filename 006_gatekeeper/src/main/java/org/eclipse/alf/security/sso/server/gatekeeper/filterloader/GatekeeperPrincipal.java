package org.eclipse.alf.security.sso.server.gatekeeper.filterloader;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.Principal;

import org.eclipse.alf.security.sso.common.util.Base64;

/**
 * GatekeeperPrincipal represents the authentication token created by the 
 * Gatekeeper to represent a particular user. That token can be used to validate 
 * the user's authentication again the Gatekeeper's services.
 */
public class GatekeeperPrincipal implements Principal, Serializable, Cloneable {
    /*
    * Serial version UID
    */

    private static final long serialVersionUID = -391484377137870342L;
    /**
     * The token is held unencoded; getSSOTokenBase64Encoded encodes it on each call.
     */
    private String ssoTokenString = null;
    private String subjectName = null;

    /**
     * This Creates an empty principal.
     */
    public GatekeeperPrincipal() {
        ssoTokenString = null;
        subjectName = null;
    }

    /**
     * Copy constructor
     * @param other Another Gatekeeper principal
     */
    public GatekeeperPrincipal(GatekeeperPrincipal other) {
        // A null argument gives an empty principal.
        if (other != null) {
            this.ssoTokenString = other.ssoTokenString;
            this.subjectName = other.subjectName;
        }
    }

    /**
     * This creates a Gatekeeper principal with given authentication ssoToken String and
     * subject name.
     * @param token Authentication String.
     * @param subjectName Subject name under which the entity is authenticated.
     */
    public GatekeeperPrincipal(String token, String subjectName) {
        this.ssoTokenString = token;
        this.subjectName = subjectName;
    }

    /**
     * This determines if two entities are the same based on name.
     * @param another Another subject principal.
     * @return true if other is the same, otherwise false.
     */
    public boolean equals(Object another) {
        // Equality uses the name only and ignores the token. Any Principal with the same name is
        // equal, and two principals with no subject both compare by "".
        if (another instanceof Principal) {
            return this.getName().equals(((Principal) another).getName());
        }
        return false;
    }

    /**
     * This gets the string representation of received principal.
     * @return String representation.
     */
    public String toString() {
        if (this.subjectName != null) {
            return subjectName;
        }
        return "";
    }

    /**
     * This gets hash code of the object.
     * @return The object hash code.
     */
    public int hashCode() {
        // Consistent with getName, so equal principals share a hash code.
        if (this.subjectName != null) {
            return this.subjectName.hashCode();
        }
        return "".hashCode();
    }

    /**
     * This gets the name of the principal.
     * @return Principal name.
     */
    public String getName() {
        if (this.subjectName != null) {
            return subjectName;
        }
        return "";
    }

    /**
     * This gets authentication token.
     * @return Authentication token or null if empty.
     */
    public String getSSOToken() {
        // An empty token is reported as absent, the same as null.
        if (ssoTokenString != null && ssoTokenString.length() > 0) {
            return ssoTokenString;
        }
        return null;
    }

    /**
     * This gets Base64 encoded authentication token.
     * @return Base64 encoded authentication token or null if empty.
     */
    public String getSSOTokenBase64Encoded() {
        if (ssoTokenString != null && ssoTokenString.length() > 0) {
            try {
                // Encodes the UTF-8 bytes; for example, "ab" becomes "YWI=". UTF-8 is always
                // supported, so the catch does not trigger on a standard JVM.
                return Base64.encodeToString(ssoTokenString.getBytes("UTF-8"), false);
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * This sets authentication ssoToken.
     * @param token New authentication token.
     */
    public void setSSOToken(String token) {
        this.ssoTokenString = token;
    }

    /**
     * This sets principal name.
     * @param subjectName New subject name.
     */
    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    /**
     * This creates a copy of the receiver object.
     * @return A copy of the object.
     */
    public Object clone() {
        // Uses the copy constructor instead of super.clone. Both fields are immutable strings, so
        // the shallow copy is independent of the original.
        return new GatekeeperPrincipal(this);
    }
}
