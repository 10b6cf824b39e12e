/*
 * Builds, splits, finds and decodes the single sign-on cookies that carry an SSOToken for a
 * relying party, and reads a separate client-side cookie that holds a base64 token. On the way
 * out, createCookieData wraps a token, getCookiePayloadAsB64 turns it into text (UTF-8, then
 * optional compression, encryption and base64, then URL escaping), and createHttpCookieObjects
 * cuts that text into numbered cookies. On the way back, extractRawServerCookiePayload gathers the
 * chunks by name pattern and joins them in order, and getCookie reverses the encoding steps. Both
 * directions read the same configuration fields, so a manager must be set up the same way for
 * writing and reading, or names and payloads will not match.
 */
package org.eclipse.alf.security.sso.common.http.cookie;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.RPURI;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.crypto.CryptoProvider;
import org.eclipse.alf.security.sso.common.token.SSOToken;
import org.eclipse.alf.security.sso.common.token.SSOTokenFactory;
import org.eclipse.alf.security.sso.common.util.EscapeCharHelper;
import org.eclipse.alf.security.sso.common.util.SSOHelper;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.common.ws.federation.passive.WSFedConstants;

public class CookieManager implements Cloneable {

    /**
     * Shared log4j logger; failures are logged here before returning null or throwing.
     */
    static final Logger log = Logger.getLogger(CookieManager.class);

    /**
     * Prefix checked on client cookie values in getClientCookie; when present it is stripped and
     * the resulting ClientCookieData gets a false pass-forward flag.
     */
    public static final String PASSFORWARD_MAGIC = "rp_";

    public static final String ALFSSO_COOKIE_NAME = "alfsso";
    public static final int ALFSSO_COOKIE_VERSION = 0;
    /**
     * Set as the comment attribute of every chunk cookie built in createHttpCookieObjects.
     */
    public static final String ALFSSO_COOKIE_FINGERPRINT = "68f08424-3b6e-4252-b45f-6cf4862c1d21";
    /**
     * Value calcRPTypeHash returns for a blank type, so every name built without a bound type
     * carries 1 in the type position.
     */
    public static final int DEFAULT_RP_TYPE_HASH = 1;

    /**
     * Returned by getCookiePayloadType when no first chunk with a known marker is found.
     */
    public static final char ALFSSO_UNKNOWN_INDICATOR_CHAR = ' ';
    public static final char ALFSSO_HEAVYWEIGHT_INDICATOR_CHAR = 'h';
    public static final char ALFSSO_LIGHTWEIGHT_INDICATOR_CHAR = 'l';

    protected static String ALFSSO_COOKIE_NAME_PATTERN = "^alfsso(\\w)X\\d*X\\d*X(\\d*)$";

    protected CryptoProvider cryptoProvider = null;

    protected int cookieVersion = 0;
    /**
     * Largest number of payload characters placed in one chunk cookie; also the divisor for the
     * chunk count.
     */
    protected int maxCookieSize = 4096;
    /**
     * Upper bound on chunk cookies per payload; larger payloads make createHttpCookieObjects
     * throw.
     */
    protected int maxCookieChunks = 5;

    protected boolean bindCookiesToUserIP = true;
    protected boolean persistCookies = true;
    /**
     * Turned on or off by setCryptoProvider as well as by setEncryptCookies, so the call made last
     * decides.
     */
    protected boolean encryptCookes = false;
    protected boolean compressCookies = true;
    protected int compressCookiesLevel = 9;
    protected boolean base64EncodeCookies = true;

    /**
     * If true - use lightweight cookies (which contain only checksum of the respecitve Token), and ignore
     * user's IP (no need for that field anymore)
     * If false - use standard heavyweight cookies, which contains all of the inforamtion for the token.
     */
    protected boolean lightweightCookies = false;

    /**
     * When false, the relying party type is ignored in names, so cookies for different types with
     * the same realm share one name.
     */
    protected boolean bindRPTypeToCookies = false;

    public CookieManager() {
        // just empty, use default values
    }

    /**
     * Copy constructor; the order of the setters matters because some have side effects.
     * setCryptoProvider sets the encrypt flag from whether a provider exists, and
     * setEncryptCookies then restores the source's real flag. setCompressCookies and
     * setEncryptCookies may force base64 on, and setBase64EncodeCookies comes after them so the
     * source's base64 setting wins.
     */
    public CookieManager(CookieManager other) {
        setCryptoProvider(other.getCryptoProvider() != null ? (CryptoProvider)other.getCryptoProvider().clone() : null);
        setCookieVersion(other.getCookieVersion());
        setMaxCookieSize(other.getMaxCookieSize());
        setMaxCookieChunks(other.getMaxCookieChunks());
        setBindCookiesToUserIP(other.getBindCookiesToUserIP());
        setPersistCookies(other.getPersistCookies());
        setEncryptCookies(other.getEncryptCookies());
        setCompressCookies(other.getCompressCookies());
        setCompressCookiesLevel(other.getCompressCookiesLevel());
        setBase64EncodeCookies(other.getBase64EncodeCookies());
        setLightweightCookies(other.getLightweightCookies());
        setBindRPTypeToCookies(other.getBindRPTypeToCookies());
    }

    /**
     * A blank type gives 1; otherwise the value is String.hashCode, which can be negative, so a
     * name may contain a minus sign after an X.
     */
    public int calcRPTypeHash(String rpType) {
        if (StringHelper.isBlank(rpType)) {
            return DEFAULT_RP_TYPE_HASH;
        } else {
            return rpType.hashCode();
        }

    }

    /**
     * Lightweight cookies store the SHA-1 hex digest of the token's string form instead of the
     * user's IP; heavyweight cookies carry the remote IP only when IP binding is on and pass null
     * otherwise.
     */
    public ICookieData createCookieData(RPURI rpuri, SSOToken token, String remoteUserIP) throws SSOException {
        if (lightweightCookies) {
            String tokenString = token.toString();
            String checksum = DigestUtils.shaHex(tokenString);
            return CookieDataFactory.getInstance().createLightweightCookieData(rpuri, token, checksum);
        } else if (bindCookiesToUserIP) {
            return CookieDataFactory.getInstance().createCookieData(rpuri, token, remoteUserIP);
        } else {
            return CookieDataFactory.getInstance().createCookieData(rpuri, token, null);
        }
    }

    /**
     * Boxed arguments let callers leave attributes unset: each null parameter leaves the servlet
     * Cookie default in place. A blank name returns null instead of a cookie.
     */
    protected Cookie createCookie(String name, String value, Integer maxAge, Integer version, String comment,
            String domainPattern, String pathURI, Boolean secureRequired) {
        if (StringHelper.isBlank(name)) {
            return null;
        }
        Cookie cookie = new Cookie(name, value);
        if (maxAge != null) {
            cookie.setMaxAge(maxAge.intValue());
        }
        if (version != null) {
            cookie.setVersion(version.intValue());
        }
        if (comment != null) {
            cookie.setComment(comment);
        }
        if (domainPattern != null) {
            cookie.setDomain(domainPattern);
        }
        if (pathURI != null) {
            cookie.setPath(pathURI);
        }
        if (secureRequired != null) {
            cookie.setSecure(secureRequired.booleanValue());
        }
        return cookie;
    }

    /**
     * Public form used to predict a cookie's base name from plain strings; it applies the same
     * type binding rule as the writing and reading paths.
     */
    public String genCookieName(String rpType, String rpRealm) {
        int rpTypeHash = calcRPTypeHash(bindRPTypeToCookies ? rpType : null);
        int rpRealmHash = StringHelper.calcHash(rpRealm);
        return genCookieName(rpTypeHash, rpRealmHash);
    }

    /**
     * Builds the base name without a chunk number; callers append 1, 2, … to it. For example,
     * heavyweight, type not bound and realm hash 12345 give "alfssohX1X12345X", and the first
     * chunk is named "alfssohX1X12345X1".
     */
    protected String genCookieName(int rpTypeHash, int rpRealmHash) {
        StringBuilder sb = new StringBuilder(ALFSSO_COOKIE_NAME);
        sb.append(lightweightCookies ? ALFSSO_LIGHTWEIGHT_INDICATOR_CHAR : ALFSSO_HEAVYWEIGHT_INDICATOR_CHAR);
        sb.append('X');
        sb.append(rpTypeHash);
        sb.append('X');
        sb.append(rpRealmHash);
        sb.append('X');
        return sb.toString();
    }

    /**
     * Regex that matches any chunk name for one type and realm hash: group 1 captures the h/l
     * marker and group 2 the chunk number. Because the hashes are inserted as literal text,
     * negative hashes with a minus sign still match exactly.
     */
    protected String genCookieNamePattern(int rpTypeHash, int rpRealmHash) {

        StringBuilder sb = new StringBuilder();
        sb.append("^");
        sb.append(ALFSSO_COOKIE_NAME);
        sb.append("(\\w)");
        sb.append('X');
        sb.append(rpTypeHash);
        sb.append('X');
        sb.append(rpRealmHash);
        sb.append("X(\\d*)$");

        return sb.toString();
    }

    /**
     * Encoding order is UTF-8 bytes, then compress, then encrypt, then base64, then URL escaping;
     * getCookie undoes these steps in reverse order, so the two must change together. A null input
     * is logged and returns null.
     */
    public String getCookiePayloadAsB64(ICookieData cookieData) throws SSOException {
        if (cookieData == null) {
            log.error("Error creating cookie object: null cookie data");
            return null;
        }

        String cookieDataString = cookieData.toString();
        // setCompressCookies and setEncryptCookies turn base64 on, so the byte output is normally
        // turned back into text here.
        if (compressCookies || encryptCookes || base64EncodeCookies) {
            byte[] b64Source = null;
            try {
                // UTF-8 is always available on a Java platform, so this exception does not occur
                // in practice.
                b64Source = cookieDataString.getBytes("UTF-8");
            } catch (UnsupportedEncodingException muted) {
            }
            if (compressCookies) {
                b64Source = SSOHelper.compress(b64Source);
            }
            if (encryptCookes) {
                b64Source = cryptoProvider.encrypt(b64Source);
            }
            if (base64EncodeCookies) {
                cookieDataString = SSOHelper.B64Encode(b64Source);
            }
        }

        cookieDataString = EscapeCharHelper.forURL(cookieDataString);

        return cookieDataString;
    }

    public ArrayList<Cookie> createCookie(ICookieData cookieData, String path) throws SSOException {
        return createHttpCookieObjects(cookieData, null, path);
    }

    /**
     * A non-null payload is used as is and skips encoding; cookieData is still needed for the name
     * and the max age. Returns one cookie per chunk in chunk order, all under the same base name.
     */
    public ArrayList<Cookie> createHttpCookieObjects(ICookieData cookieData, String payload, String path) throws SSOException {

        ArrayList<Cookie> retVal = new ArrayList<Cookie>();

        String cookieDataB64String = payload == null ? getCookiePayloadAsB64(cookieData) : payload;

        // Here we are performing some pre-emptive logic to decide what to do with the generated token
        // if it is too big to fit into the allowed number of cookies
        int chunks = ((cookieDataB64String.length() + getMaxCookieSize() - 1) / getMaxCookieSize());
        if (chunks > getMaxCookieChunks()) {
            String errorMessage = "Cookie value too big: " + cookieDataB64String.length() + " characters";
            log.error(errorMessage);
            throw new SSOException(errorMessage);
        }

        // The name is derived the same way as in the reading methods, so a change here must be
        // matched in extractRawServerCookiePayload and getCookiePayloadType.
        String rpType = cookieData.getRPURI().getType();
        int rpTypeHash = calcRPTypeHash(bindRPTypeToCookies ? rpType : null);
        int rpRealmHash = StringHelper.calcHash(cookieData.getRPURI().getRealm());
        String cookieName = genCookieName(rpTypeHash, rpRealmHash);

        // -1 makes a session cookie that the browser drops when it closes; persistent cookies
        // instead live for the token's validity window.
        int cookieMaxAge = -1;
        if (persistCookies) {
            long t1 = cookieData.getToken().getNotBefore().getTime();
            long t2 = cookieData.getToken().getNotOnOrAfter().getTime();
            // Millisecond span turned into seconds plus one; for example, a one-hour token gives
            // 3600000 / 1000 + 1 = 3601 seconds.
            cookieMaxAge = (int)((t2 - t1) / 1000L) + 1; // reasonably add one extra second
        }

        for (int i = 0; i < chunks; ++i) {
            int beginIndex = i * getMaxCookieSize();
            // The last chunk is cut at the end of the string; with 9000 characters the slices are
            // [0,4096), [4096,8192) and [8192,9000).
            int endIndex = SSOHelper.min(beginIndex + getMaxCookieSize(), cookieDataB64String.length());

            String data = cookieDataB64String.substring(beginIndex, endIndex);
            if (data.length() == 0) {
                break;
            }
            // Chunk numbers start at 1; the reading side orders by this suffix and
            // getCookiePayloadType looks only for chunk 1.
            Cookie cookie = createCookie(cookieName + (i + 1), data, cookieMaxAge, cookieVersion, ALFSSO_COOKIE_FINGERPRINT,
                    null, path == null ? "/" : path, null);
            retVal.add(cookie);
        }

        return retVal;
    }

    /**
     * Reports whether the stored cookie for this type and realm is heavyweight ('h') or
     * lightweight ('l') by reading the marker in the name of chunk 1. A blank type or realm
     * returns the unknown marker without scanning.
     */
    public char getCookiePayloadType(Cookie[] cookies, String rpType, String rpRealm) {
        if (StringHelper.isBlank(rpType)) {
            String errorMessage = "Empty relying party type";
            log.error(errorMessage);
            return ALFSSO_UNKNOWN_INDICATOR_CHAR;
        }

        if (StringHelper.isBlank(rpRealm)) {
            String errorMessage = "Empty relying party realm";
            log.error(errorMessage);
            return ALFSSO_UNKNOWN_INDICATOR_CHAR;
        }

        int rpTypeHash = calcRPTypeHash(bindRPTypeToCookies ? rpType : null);
        int rpRealmHash = StringHelper.calcHash(rpRealm);

        String patternString = genCookieNamePattern(rpTypeHash, rpRealmHash);
        Pattern pattern = Pattern.compile(patternString);

        for (int i = 0; i < cookies.length; ++i) {
            Cookie cookie = cookies[i];
            Matcher matcher = pattern.matcher(cookie.getName());
            if (matcher.matches() && matcher.groupCount() == 2) {
                String chunknoString = matcher.group(2);
                // An empty suffix means a name that ends at the last X, which is not a chunk
                // cookie.
                if (StringHelper.isBlank(chunknoString)) {
                    continue;
                }

                // we want to return the type of the first chunk's payload, so skip all the rest
                try {
                    // Parsing turns an overlong number into NumberFormatException, and that cookie
                    // is skipped.
                    Integer chunkno = new Integer(chunknoString);
                    if (chunkno.intValue() != 1) {
                        continue;
                    }
                } catch (NumberFormatException muted) {
                    continue;
                }

                String cookieContentTypeString = matcher.group(1);
                if (StringHelper.isBlank(cookieContentTypeString) || cookieContentTypeString.length() != 1) {
                    continue;
                }
                char cookieContentType = cookieContentTypeString.charAt(0);
                // Any other single character in the marker position is ignored, and the scan moves
                // on to later cookies.
                if (cookieContentType == ALFSSO_HEAVYWEIGHT_INDICATOR_CHAR
                        || cookieContentType == ALFSSO_LIGHTWEIGHT_INDICATOR_CHAR) {
                    return cookieContentType;
                }
            }
        }
        return ALFSSO_UNKNOWN_INDICATOR_CHAR;
    }

    /**
     * Searches through the given "cookies" array for cookies fulfilling two conditions: 1) they are correct ALFSSO cookies
     * for the specific relying party, and 2) the flag for that cookie is the same as the one of this cookie manager.
     *
     * @param cookies
     * @param rpType
     *            relying party type
     * @param rpRealm
     *            relying party realm
     * @param foundCookieObjects
     *            if not null, receives the matching cookie objects
     * @return Found cookie data as a string, concatenating all of the found cookie chunks
     */
    public String extractRawServerCookiePayload(Cookie[] cookies, String rpType, String rpRealm,
            List<Cookie> foundCookieObjects) throws SSOException {

        if (StringHelper.isBlank(rpType)) {
            String errorMessage = "Empty relying party type";
            log.error(errorMessage);
            return null;
        }

        if (StringHelper.isBlank(rpRealm)) {
            String errorMessage = "Empty relying party realm";
            log.error(errorMessage);
            return null;
        }

        // This must match the name built in createHttpCookieObjects; otherwise cookies written by
        // the same configuration are not found.
        int rpTypeHash = calcRPTypeHash(bindRPTypeToCookies ? rpType : null);
        int rpRealmHash = StringHelper.calcHash(rpRealm);

        if (cookies == null) {
            return null;
        }

        // TreeMap sorts by chunk number, so the joined payload follows chunk order whatever order
        // the browser sends the cookies in. A repeated chunk number keeps the last value, but
        // every matching cookie object is still added to foundCookieObjects.
        Map<Integer, String> foundCookies = new TreeMap<Integer, String>();

        String patternString = genCookieNamePattern(rpTypeHash, rpRealmHash);
        Pattern pattern = Pattern.compile(patternString);

        for (int i = 0; i < cookies.length; ++i) {
            Cookie cookie = cookies[i];
            Matcher matcher = pattern.matcher(cookie.getName());
            if (matcher.matches() && matcher.groupCount() == 2) {
                String chunknoString = matcher.group(2);
                if (chunknoString == null) {
                    continue;
                }
                try {
                    // An empty suffix or one too large for an int throws NumberFormatException
                    // here, and the catch skips the cookie.
                    Integer chunkno = new Integer(chunknoString);

                    String cookieContentTypeString = matcher.group(1);
                    if (StringHelper.isBlank(cookieContentTypeString) || cookieContentTypeString.length() != 1) {
                        continue;
                    }

                    char cookieContentType = cookieContentTypeString.charAt(0);
                    if (cookieContentType == ALFSSO_HEAVYWEIGHT_INDICATOR_CHAR
                            || cookieContentType == ALFSSO_LIGHTWEIGHT_INDICATOR_CHAR) {

                        boolean inboundLightweightCookie = (cookieContentType == ALFSSO_LIGHTWEIGHT_INDICATOR_CHAR);
                        boolean managerLightwitghCookie = getLightweightCookies();
                        // cookie type must match the manager's cookie setting
                        if (inboundLightweightCookie == managerLightwitghCookie) {
                            foundCookies.put(chunkno, cookie.getValue());
                            if (foundCookieObjects != null) {
                                foundCookieObjects.add(cookie);
                            }
                        }
                    }
                } catch (NumberFormatException muted) {
                    continue;
                }
            }
        }

        // No matching chunk gives null rather than an empty string, and getCookie treats both as
        // no cookie.
        if (foundCookies.size() == 0) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        Iterator<Integer> it = foundCookies.keySet().iterator();

        if (it != null) {
            while (it.hasNext()) {
                Integer key = it.next();
                sb.append(foundCookies.get(key));
            }
        }

        return sb.toString();
    }

    /**
     *
     * @param cookies
     * @param rpType
     * @param rpRealm
     * @param foundCookieObjects
     * @return Decoded and decompressed, if necessary ICookieData for the cookie communicating with the given relying party,
     *         or null if no cookie was found
     * @throws org.eclipse.alf.security.sso.common.SSOException
     *             if the cookie can't be properly processed
     *
     */
    public ICookieData getCookie(Cookie[] cookies, String rpType,
            String rpRealm, List<Cookie> foundCookieObjects) throws SSOException {
        // Always extracts the payload from the cookies array, since it passes no raw payload.
        return this.getCookie(cookies, rpType, rpRealm, null, foundCookieObjects);
    }

    /**
     *
     * @param cookies
     * @param rpType
     * @param rpRealm
     * @param rawCookiePayload
     *            raw payload (string). If null or empty the payload will be extracted from the cookies array
     * @param foundCookieObjects
     * @return Decoded and decompressed, if necessary ICookieData for the cookie communicating with the given relying party,
     *         or null if no cookie was found
     * @throws org.eclipse.alf.security.sso.common.SSOException if the cookie can't be properly processed
     */
    public ICookieData getCookie(Cookie[] cookies, String rpType, String rpRealm, String rawCookiePayload,
            List<Cookie> foundCookieObjects) throws SSOException {

        String cookieValue;

        // A caller-supplied payload skips cookie matching, so foundCookieObjects is left untouched
        // in that case.
        if (StringHelper.isBlank(rawCookiePayload)) {

            // if possible, populate array of found cookies
            cookieValue = extractRawServerCookiePayload(cookies, rpType, rpRealm, foundCookieObjects);
        } else {
            cookieValue = rawCookiePayload;
        }

        if (StringHelper.isBlank(cookieValue)) {
            return null;
        }

        // Reverses the URL escaping done last in getCookiePayloadAsB64 before any decoding.
        cookieValue = EscapeCharHelper.fromURL(cookieValue);

        // Steps run in reverse of the encoding order: base64 decode, decrypt, decompress. A null
        // result from any step means the payload cannot be read, and null is returned instead of
        // throwing.
        if (base64EncodeCookies || compressCookies || encryptCookes) {
            byte[] cookieValueBytes = null;
            try {
                cookieValueBytes = cookieValue.getBytes("UTF-8");
            } catch (UnsupportedEncodingException muted) {
            }

            if (base64EncodeCookies) {
                // Replaces the raw UTF-8 bytes taken just above; those raw bytes are kept only
                // when base64 is off.
                cookieValueBytes = SSOHelper.B64DecodeToByteArray(cookieValue);
                if (cookieValueBytes == null) {
                    return null;
                }
            }

            if (encryptCookes) {
                cookieValueBytes = cryptoProvider.decrypt(cookieValueBytes);
                if (cookieValueBytes == null) {
                    return null;
                }
            }

            if (compressCookies) {
                cookieValueBytes = SSOHelper.decompress(cookieValueBytes);
                if (cookieValueBytes == null) {
                    return null;
                }
            }

            try {
                cookieValue = new String(cookieValueBytes, "UTF-8");
            } catch (UnsupportedEncodingException muted) {
            }
        }

        // get the type of the payload for that cookie: extractRawServerCookiePayload keeps only this manager's type
        char cookieDataPayloadType = lightweightCookies ? ALFSSO_LIGHTWEIGHT_INDICATOR_CHAR : ALFSSO_HEAVYWEIGHT_INDICATOR_CHAR;

        ICookieData cookieData = CookieDataFactory.getInstance().createFromCookieContent(cookieDataPayloadType, cookieValue);

        return cookieData;
    }

    /**
     *
     * @param cookies
     * @param cookieName
     * @return Wrapped ephemeral client cookie data object or null
     * @throws SSOException If the token can't be properly recovered from the cookie
     */
    public ICookieData getClientCookie(Cookie[] cookies, String cookieName) throws SSOException {

        if (cookieName == null) {
            return null;
        }
        String cookieValue = null;
        ClientCookieData clientCookieData = null;
        boolean passForwardFlag = true;
        for (Cookie cookie : cookies) {

            if (cookie.getName().equals(cookieName)) {

                cookieValue = cookie.getValue();

                if (cookieValue != null && cookieValue.length() > 0) {
                    cookieValue = EscapeCharHelper.fromBase64TokenInClientCookie(cookieValue);

                }

                // For example, "rp_ABC…" becomes "ABC…" and the data is marked as not to be passed
                // forward; the length check matches the three-character prefix.
                if (cookieValue != null && cookieValue.length() >= 3 && cookieValue.startsWith(PASSFORWARD_MAGIC)) {

                    cookieValue = cookieValue.substring(PASSFORWARD_MAGIC.length());

                    passForwardFlag = false;

                }

                byte[] payloadBytes = SSOHelper.B64DecodeToByteArray(cookieValue);

                // A payload must be longer than the marker, since the marker prefix is compared on
                // the first bytes.
                if (payloadBytes == null || payloadBytes.length <= WSFedConstants.COMPRESSED_TOKEN_MAGIC.length) {
                    return null;
                }

                if (Arrays.equals(WSFedConstants.COMPRESSED_TOKEN_MAGIC,
                        Arrays.copyOf(payloadBytes, WSFedConstants.COMPRESSED_TOKEN_MAGIC.length))) {
                    payloadBytes = Arrays.copyOfRange(payloadBytes, WSFedConstants.COMPRESSED_TOKEN_MAGIC.length,
                            payloadBytes.length);
                    try {
                        payloadBytes = SSOHelper.decompress(payloadBytes);
                    } catch (SSOException e) {
                        String errorMessage = "Error decompressing compressed token data in client-side cookie " + cookieName;
                        log.error(errorMessage, e);
                        return null;
                    }
                }

                try {
                    cookieValue = new String(payloadBytes, "UTF-8");
                    // Blank text after decoding is treated as a corrupt cookie and gives null.
                    if (StringHelper.isBlank(cookieValue)) {
                        String errorMessage = "Error decoding base64 encoded token in client-side cookie " + cookieName;
                        log.error(errorMessage);
                        return null;
                    }
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException("Unsupported encoding UTF-8", e);
                }
                SSOToken ssoToken = null;
                try {
                    ssoToken = SSOTokenFactory.createSSOToken(cookieValue);
                } catch (SSOException e) {
                    log.error("Error creating SSO token from cookie data", e);
                    throw new SSOException("Error creating SSO token from cookie data", e);
                }

                // A null token leaves the loop running, so a later cookie with the same name can
                // still supply the result.
                if (ssoToken != null) {
                    clientCookieData = new ClientCookieData(ssoToken, passForwardFlag);
                    return clientCookieData;
                }

            }
        }

        return clientCookieData;
    }

    public int getCookieVersion() {
        return cookieVersion;
    }

    /**
     * Only servlet cookie versions 0 and 1 are accepted; any other value is silently ignored and
     * the current version is kept.
     */
    public void setCookieVersion(int cookieVersion) {
        if (cookieVersion == 0 || cookieVersion == 1) {
            this.cookieVersion = cookieVersion;
        }
    }

    public boolean getBindCookiesToUserIP() {
        return bindCookiesToUserIP;
    }

    public void setBindCookiesToUserIP(boolean bindCookiesToUserIP) {
        this.bindCookiesToUserIP = bindCookiesToUserIP;
    }

    public boolean getPersistCookies() {
        return persistCookies;
    }

    public void setPersistCookies(boolean persistCookies) {
        this.persistCookies = persistCookies;
    }

    public CryptoProvider getCryptoProvider() {
        return cryptoProvider;
    }

    public boolean getEncryptCookies() {
        return encryptCookes;
    }

    /**
     * Encryption produces binary data, so base64 is forced on; turning encryption off leaves
     * base64 as it was.
     */
    public void setEncryptCookies(boolean encryptCookies) {
        this.encryptCookes = encryptCookies;
        if (encryptCookies) {
            this.base64EncodeCookies = true;
        }
    }

    /**
     * Setting or clearing the provider also switches encryption on or off, overriding an earlier
     * setEncryptCookies call.
     */
    public void setCryptoProvider(CryptoProvider cryptoProvider) {
        this.cryptoProvider = cryptoProvider;
        // when a crypto provider is set, we automatically assume we want to encrypt the cookies;
        // when cleared - we assume we don't
        this.encryptCookes = cryptoProvider != null;
    }

    public int getMaxCookieSize() {
        return maxCookieSize;
    }

    public void setMaxCookieSize(int maxCookieSize) {
        this.maxCookieSize = maxCookieSize;
    }

    public int getMaxCookieChunks() {
        return maxCookieChunks;
    }

    public void setMaxCookieChunks(int maxCookieChunks) {
        this.maxCookieChunks = maxCookieChunks;
    }

    public boolean getCompressCookies() {
        return compressCookies;
    }

    /**
     * Compressed bytes also need base64, so it is forced on; turning compression off leaves base64
     * unchanged.
     */
    public void setCompressCookies(boolean compressCookies) {
        this.compressCookies = compressCookies;
        if (compressCookies) {
            base64EncodeCookies = true;
        }
    }

    public int getCompressCookiesLevel() {
        return compressCookiesLevel;
    }

    public void setCompressCookiesLevel(int compressCookiesLevel) {
        this.compressCookiesLevel = compressCookiesLevel;
    }

    public boolean getBase64EncodeCookies() {
        return base64EncodeCookies;
    }

    public void setBase64EncodeCookies(boolean base64EncodeCookies) {
        this.base64EncodeCookies = base64EncodeCookies;
    }

    public boolean getLightweightCookies() {
        return lightweightCookies;
    }

    /**
     * Changing this changes both the name marker and the payload kind, so cookies written under
     * the old setting are no longer read.
     */
    public void setLightweightCookies(boolean lightweightCookies) {
        this.lightweightCookies = lightweightCookies;
    }

    public boolean getBindRPTypeToCookies() {
        return bindRPTypeToCookies;
    }

    public void setBindRPTypeToCookies(boolean bindRPTypeToCookies) {
        this.bindRPTypeToCookies = bindRPTypeToCookies;
    }

    @Override
    public Object clone() {
        return new CookieManager(this);
    }
}
