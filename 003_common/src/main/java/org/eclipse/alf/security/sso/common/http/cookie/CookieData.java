package org.eclipse.alf.security.sso.common.http.cookie;

import org.eclipse.alf.security.sso.common.RPURI;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.token.SSOToken;
import org.eclipse.alf.security.sso.common.token.SSOTokenFactory;
import org.eclipse.alf.security.sso.common.util.StringHelper;

/**
 * Heavyweight server cookie payload: the relying party, the user's IP address (empty when the
 * cookie is not bound to it) and the whole token. toString() gives the payload as three lines,
 * RP URI, IP and token XML; createFromString reads it back.
 */
public class CookieData implements ICookieData {

    private static final char SEPARATOR = '\n';

    private final RPURI rpuri;
    private final SSOToken token;
    private final String remoteUserIP;

    public CookieData(RPURI rpuri, SSOToken token, String remoteUserIP) {
        this.rpuri = rpuri;
        this.token = token;
        this.remoteUserIP = StringHelper.toNotNullString(remoteUserIP).trim();
    }

    /**
     * @throws SSOException if the content is not a payload written by toString()
     */
    public static CookieData createFromString(String content) throws SSOException {
        int first = content == null ? -1 : content.indexOf(SEPARATOR);
        int second = first < 0 ? -1 : content.indexOf(SEPARATOR, first + 1);
        if (second < 0) {
            throw new SSOException("Invalid cookie content");
        }
        RPURI rpuri = new RPURI(content.substring(0, first));
        String remoteUserIP = content.substring(first + 1, second);
        SSOToken token = SSOTokenFactory.createSSOToken(content.substring(second + 1));
        if (token == null) {
            throw new SSOException("Invalid token in cookie content");
        }
        return new CookieData(rpuri, token, remoteUserIP);
    }

    public RPURI getRPURI() {
        return rpuri;
    }

    public SSOToken getToken() {
        return token;
    }

    /**
     * @return the bound IP address, or "" when the cookie is not bound to one
     */
    public String getRemoteUserIP() {
        return remoteUserIP;
    }

    public String toString() {
        return String.valueOf(rpuri) + SEPARATOR + remoteUserIP + SEPARATOR + token;
    }
}
