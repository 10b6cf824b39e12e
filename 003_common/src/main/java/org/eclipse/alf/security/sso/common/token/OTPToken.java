/*
 * A token that exposes one string value and is tagged by a fixed native type URN.
 */
package org.eclipse.alf.security.sso.common.token;

public interface OTPToken extends IToken {
	
	public static final String TOKEN_NATIVE_TYPE_OTP = "urn:serena:security:token:OTP:1.0";
	
    /**
     * Get the token's value
     */
    public String getTokenValue();
}
