package org.eclipse.alf.security.sso.common.http.cookie;

import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes cookies to, and deletes them from, the browser.
 */
public class CookieHTTPHelper {

    public static void addCokiesToResponse(HttpServletResponse response, List<Cookie> cookies) {
        if (response == null || cookies == null) return;
        for (Cookie cookie : cookies) {
            if (cookie != null) response.addCookie(cookie);
        }
    }

    /**
     * Sends each cookie again, empty and expired, under the same name, path and domain.
     */
    public static void deleteCookies(HttpServletResponse response, List<Cookie> cookies) {
        if (response == null || cookies == null) return;
        for (Cookie cookie : cookies) {
            if (cookie == null) continue;
            Cookie expired = new Cookie(cookie.getName(), "");
            expired.setMaxAge(0);
            expired.setPath(cookie.getPath());
            if (cookie.getDomain() != null) expired.setDomain(cookie.getDomain());
            expired.setVersion(cookie.getVersion());
            expired.setSecure(cookie.getSecure());
            response.addCookie(expired);
        }
    }
}
