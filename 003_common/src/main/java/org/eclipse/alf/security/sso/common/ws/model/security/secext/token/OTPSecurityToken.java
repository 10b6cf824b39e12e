/*
 * Wraps a one-time-password string and writes it as a wsse:BinarySecurityToken. To do so it fills
 * a BinarySecurityToken with the Base64 encoding type, the OTP value type and the encoded text,
 * then calls that object's toOM. Reading goes the other way: the element text is Base64-decoded
 * and turned back into a string as UTF-8. isCompatibleElement accepts only BinarySecurityToken
 * elements with the OTP value type, the exact complement of BinarySecurityToken's own check.
 */
package org.eclipse.alf.security.sso.common.ws.model.security.secext.token;

import java.nio.charset.StandardCharsets;

import org.apache.axiom.om.OMElement;
import org.eclipse.alf.security.sso.common.token.OTPToken;
import org.eclipse.alf.security.sso.common.util.Base64;
import org.eclipse.alf.security.sso.common.ws.model.WSModelException;
import org.eclipse.alf.security.sso.common.ws.model.WSModelObject;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.WSSecExtObjectBuilder;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.element.BinarySecurityToken;

/**
 * A one-time-password token. On the wire it is a wsse:BinarySecurityToken whose ValueType is the
 * OTP token type and whose value is the Base64 of the UTF-8 token value.
 */
public class OTPSecurityToken extends SecurityToken {

    /**
     * Taken from OTPToken, so the ValueType on the wire and the SSO token's native type are the
     * same string.
     */
    public static final String TOKEN_TYPE = OTPToken.TOKEN_NATIVE_TYPE_OTP;

    private String tokenValue;

    public OTPSecurityToken() {
    }

    public OTPSecurityToken(String tokenValue) {
        this.tokenValue = tokenValue;
    }

    @Override
    public String getType() {
        return TOKEN_TYPE;
    }

    public String getTokenValue() {
        return tokenValue;
    }

    @Override
    public OMElement toOM() {
        BinarySecurityToken bst = new BinarySecurityToken();
        bst.setEncodingType(BinarySecurityToken.BASE64_ENCODING_TYPE);
        bst.setValueType(TOKEN_TYPE);
        // The text is the Base64 of the value's UTF-8 bytes, so "abc" becomes "YWJj". A null token
        // value writes an element with no text.
        if (tokenValue != null) {
            bst.setValue(Base64.encodeToString(tokenValue.getBytes(StandardCharsets.UTF_8), false));
        }
        return bst.toOM();
    }

    @Override
    public WSModelObject fromOM(OMElement el) throws WSModelException {
        if (!isCompatibleElement(el)) {
            throw new WSModelException("Not an OTP token element");
        }
        byte[] bytes = Base64.decode(el.getText());
        // A null from Base64.decode is reported as an invalid value instead of reaching the String
        // constructor. tokenValue is replaced only after a successful decode.
        if (bytes == null) {
            throw new WSModelException("Invalid OTP token value");
        }
        tokenValue = new String(bytes, StandardCharsets.UTF_8);
        return this;
    }

    @Override
    public boolean isCompatibleElement(OMElement el) throws WSModelException {
        return hasName(el, WSSecExtObjectBuilder.WSSE_NS, BinarySecurityToken.BINARY_SECURITY_TOKEN_LN)
                && TOKEN_TYPE.equals(getAttributeValue(el, null, "ValueType"));
    }
}
