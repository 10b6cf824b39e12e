/*
 * Models a wsse:UsernameToken with its id, username, password and password type, nonce and
 * creation time, and converts it to and from an Axiom element. toOM writes the children in the
 * fixed order Username, Password, Nonce, Created, followed by copies of the extension elements.
 * fromOM reads each known child by name and keeps copies of every other child as extensions. addId
 * and addCreated add the optional wsu:Id and wsu:Created and must be called before toOM for those
 * to appear.
 */
package org.eclipse.alf.security.sso.common.ws.model.security.secext.token;

import java.util.Iterator;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.eclipse.alf.security.sso.common.util.UIDGenerator;
import org.eclipse.alf.security.sso.common.ws.model.WSModelException;
import org.eclipse.alf.security.sso.common.ws.model.WSModelObject;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.WSSecExtObjectBuilder;

/**
 * wsse:UsernameToken (WS-Security UsernameToken Profile 1.0). A null password leaves the
 * wsse:Password element out. Children other than Username, Password, Nonce and Created are kept
 * as extension elements.
 */
public class UsernameToken extends SecurityToken {

    public static final String USERNAME_TOKEN_LN = "UsernameToken";

    public static final String TOKEN_TYPE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#UsernameToken";

    /**
     * Maps each password type to the Type URI written on wsse:Password, and fromOM compares the
     * attribute with these URIs to choose the constant.
     */
    public enum PasswordEncoding {
        TEXT("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText"),
        DIGEST("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest");

        private final String uri;

        PasswordEncoding(String uri) {
            this.uri = uri;
        }

        public String getURI() {
            return uri;
        }
    }

    private String id;
    private String username;
    private String password;
    /**
     * No setter changes the encoding, so a token built in code writes PasswordText. Only a token
     * read with a PasswordDigest Type writes DIGEST.
     */
    private PasswordEncoding passwordEncoding = PasswordEncoding.TEXT;
    private String nonce;
    private String created;

    public UsernameToken() {
    }

    public UsernameToken(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public String getType() {
        return TOKEN_TYPE;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public PasswordEncoding getPasswordEncoding() {
        return passwordEncoding;
    }

    /**
     * Gives the token a wsu:Id unless it has one.
     *
     * @return the id
     */
    public String addId() {
        // The id is made on the first call and reused afterwards. Only fromOM replaces it.
        if (id == null) {
            id = "UsernameToken-" + UIDGenerator.getUUID();
        }
        return id;
    }

    /**
     * Sets wsu:Created to now.
     */
    public void addCreated() {
        // Each call replaces the time with the current one, formatted by
        // WSSecExtObjectBuilder.formatDateTime.
        created = WSSecExtObjectBuilder.formatDateTime(System.currentTimeMillis());
    }

    @Override
    public OMElement toOM() {
        OMNamespace wsse = WSSecExtObjectBuilder.createWSSENamespace();
        OMNamespace wsu = WSSecExtObjectBuilder.createWSUNamespace();
        OMElement el = getOMFactory().createOMElement(USERNAME_TOKEN_LN, wsse);
        if (id != null) {
            el.addAttribute("Id", id, wsu);
        }
        // Username is written without a null check, unlike Password, Nonce and Created.
        addTextElement(el, wsse, "Username", username);
        if (password != null) {
            OMElement passwordEl = addTextElement(el, wsse, "Password", password);
            // The Type attribute is unqualified and is set only on the Password element, so a null
            // password writes neither the element nor the attribute.
            passwordEl.addAttribute("Type", passwordEncoding.getURI(), null);
        }
        if (nonce != null) {
            addTextElement(el, wsse, "Nonce", nonce);
        }
        if (created != null) {
            addTextElement(el, wsu, "Created", created);
        }
        // Each extension is added as a clone, so the elements in the list are not themselves put
        // into the new tree and the token can be written again.
        for (OMElement any : getAnyElementList()) {
            el.addChild(any.cloneOMElement());
        }
        return el;
    }

    @Override
    public WSModelObject fromOM(OMElement el) throws WSModelException {
        if (!isCompatibleElement(el)) {
            throw new WSModelException("Not a wsse:UsernameToken element");
        }
        String wsseNS = WSSecExtObjectBuilder.WSSE_NS;
        String wsuNS = WSSecExtObjectBuilder.WSU_NS;
        id = getAttributeValue(el, wsuNS, "Id");
        username = getChildText(el, wsseNS, "Username");
        // The password and its type are reset before reading, so a second fromOM on the same
        // object does not keep an earlier password when the new element has none.
        password = null;
        passwordEncoding = PasswordEncoding.TEXT;
        OMElement passwordEl = el.getFirstChildWithName(new QName(wsseNS, "Password"));
        if (passwordEl != null) {
            password = passwordEl.getText();
            String type = getAttributeValue(passwordEl, null, "Type");
            // For example, Type ending in #PasswordDigest gives DIGEST, while a missing Type or
            // one ending in #PasswordText gives TEXT. A Type matching neither URI, such as
            // "urn:x", fails the whole read.
            if (PasswordEncoding.DIGEST.getURI().equals(type)) {
                passwordEncoding = PasswordEncoding.DIGEST;
            } else if (type != null && !PasswordEncoding.TEXT.getURI().equals(type)) {
                throw new WSModelException("Unknown password type: " + type);
            }
        }
        nonce = getChildText(el, wsseNS, "Nonce");
        created = getChildText(el, wsuNS, "Created");
        // Extensions from an earlier read are dropped first. Then any child that is none of the
        // four known ones is cloned into the list, so an unknown child element survives a read
        // followed by a write.
        clearAnyElements();
        for (Iterator<?> it = el.getChildElements(); it.hasNext();) {
            OMElement child = (OMElement) it.next();
            if (!hasName(child, wsseNS, "Username") && !hasName(child, wsseNS, "Password")
                    && !hasName(child, wsseNS, "Nonce") && !hasName(child, wsuNS, "Created")) {
                addAnyElement(child.cloneOMElement());
            }
        }
        return this;
    }

    @Override
    public boolean isCompatibleElement(OMElement el) throws WSModelException {
        // Only the element name is checked, so any password type reaches fromOM and is judged
        // there.
        return hasName(el, WSSecExtObjectBuilder.WSSE_NS, USERNAME_TOKEN_LN);
    }
}
