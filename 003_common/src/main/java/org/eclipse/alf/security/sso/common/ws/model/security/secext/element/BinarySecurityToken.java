/*
 * Holds the attributes and text of a wsse:BinarySecurityToken and converts them to and from an
 * Axiom element. toOM writes only the fields that are set, and fromOM reads all four back.
 * getSecurityTokenObject turns the value into a typed token. OTPSecurityToken and
 * X509CertificateToken fill one of these objects to write their own elements, so the wsse element
 * layout lives in this one class. isCompatibleElement rejects the OTP value type, which leaves an
 * OTP token's element to OTPSecurityToken.
 */
package org.eclipse.alf.security.sso.common.ws.model.security.secext.element;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.eclipse.alf.security.sso.common.util.UIDGenerator;
import org.eclipse.alf.security.sso.common.ws.model.WSModelException;
import org.eclipse.alf.security.sso.common.ws.model.WSModelObject;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.WSSecExtObjectBuilder;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.OTPSecurityToken;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.SecurityToken;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.X509CertificateToken;

/**
 * wsse:BinarySecurityToken: a Base64 value whose meaning its ValueType gives. A token whose
 * ValueType is the OTP token type is an OTPSecurityToken and is not read here.
 */
public class BinarySecurityToken extends SecurityToken {

    public static final String BINARY_SECURITY_TOKEN_LN = "BinarySecurityToken";

    /**
     * OTP and X.509 tokens set this EncodingType before writing, while fromOM keeps whatever
     * EncodingType the element carries.
     */
    public static final String BASE64_ENCODING_TYPE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";

    private String id;
    private String encodingType;
    private String valueType;
    private String value;

    /**
     * The value type serves as the token type, so a token read from an element without a ValueType
     * attribute reports whatever getAttributeValue gave for it.
     */
    @Override
    public String getType() {
        return valueType;
    }

    public void setEncodingType(String encodingType) {
        this.encodingType = encodingType;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gives the token a wsu:Id unless it has one.
     *
     * @return the id
     */
    public String addId() {
        // The id is made on the first call and reused afterwards, so repeated calls return the
        // same value. Only fromOM replaces it.
        if (id == null) {
            id = "BinarySecurityToken-" + UIDGenerator.getUUID();
        }
        return id;
    }

    /**
     * Decodes the value by its ValueType.
     *
     * @return an X509CertificateToken for the X.509 value types, or null when the value is of
     *         another type or cannot be decoded
     */
    public SecurityToken getSecurityTokenObject() {
        // Only the five X.509 value types are decoded, and any other ValueType, null included,
        // gives null. A decoding failure inside fromBinarySecurityToken is logged and also gives
        // null, so a null result does not tell an unknown type apart from a bad value.
        if (X509CertificateToken.isX509ValueType(valueType)) {
            return X509CertificateToken.fromBinarySecurityToken(this);
        }
        return null;
    }

    @Override
    public OMElement toOM() {
        OMNamespace wsse = WSSecExtObjectBuilder.createWSSENamespace();
        OMElement el = getOMFactory().createOMElement(BINARY_SECURITY_TOKEN_LN, wsse);
        // The Id attribute and the text are written only when set, as are the two type attributes,
        // so a token with nothing set becomes an empty wsse:BinarySecurityToken element. Id goes
        // in the wsu namespace, while EncodingType and ValueType are unqualified.
        if (id != null) {
            el.addAttribute("Id", id, WSSecExtObjectBuilder.createWSUNamespace());
        }
        if (encodingType != null) {
            el.addAttribute("EncodingType", encodingType, null);
        }
        if (valueType != null) {
            el.addAttribute("ValueType", valueType, null);
        }
        if (value != null) {
            el.setText(value);
        }
        return el;
    }

    @Override
    public WSModelObject fromOM(OMElement el) throws WSModelException {
        if (!isCompatibleElement(el)) {
            throw new WSModelException("Not a wsse:BinarySecurityToken element");
        }
        // Every field is reassigned from the element, so nothing from an earlier read or setter
        // survives a read. The text is kept as it is, and X509CertificateToken trims it before
        // decoding.
        id = getAttributeValue(el, WSSecExtObjectBuilder.WSU_NS, "Id");
        encodingType = getAttributeValue(el, null, "EncodingType");
        valueType = getAttributeValue(el, null, "ValueType");
        value = el.getText();
        return this;
    }

    @Override
    public boolean isCompatibleElement(OMElement el) throws WSModelException {
        // Together with OTPSecurityToken's opposite check, each wsse:BinarySecurityToken element
        // is claimed by exactly one of the two classes, chosen by its ValueType.
        return hasName(el, WSSecExtObjectBuilder.WSSE_NS, BINARY_SECURITY_TOKEN_LN)
                && !OTPSecurityToken.TOKEN_TYPE.equals(getAttributeValue(el, null, "ValueType"));
    }
}
