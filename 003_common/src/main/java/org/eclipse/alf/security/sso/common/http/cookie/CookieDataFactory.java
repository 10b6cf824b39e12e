package org.eclipse.alf.security.sso.common.http.cookie;

import org.eclipse.alf.security.sso.common.RPURI;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.token.SSOToken;

/**
 * Creates the server cookie payloads of the CookieManager.
 */
public class CookieDataFactory {

    private static final CookieDataFactory instance = new CookieDataFactory();

    protected CookieDataFactory() {
    }

    public static CookieDataFactory getInstance() {
        return instance;
    }

    public ICookieData createLightweightCookieData(RPURI rpuri, SSOToken token, String checksum) {
        return new LightweightCookieData(rpuri, token, checksum);
    }

    public ICookieData createCookieData(RPURI rpuri, SSOToken token, String remoteUserIP) {
        return new CookieData(rpuri, token, remoteUserIP);
    }

    /**
     * @param payloadType CookieManager.ALFSSO_HEAVYWEIGHT_INDICATOR_CHAR or
     *        ALFSSO_LIGHTWEIGHT_INDICATOR_CHAR
     * @return the cookie data, or null for an unknown payload type
     * @throws SSOException if a heavyweight payload can't be read
     */
    public ICookieData createFromCookieContent(char payloadType, String content) throws SSOException {
        switch (payloadType) {
        case CookieManager.ALFSSO_HEAVYWEIGHT_INDICATOR_CHAR:
            return CookieData.createFromString(content);
        case CookieManager.ALFSSO_LIGHTWEIGHT_INDICATOR_CHAR:
            return LightweightCookieData.createFromString(content);
        default:
            return null;
        }
    }
}
