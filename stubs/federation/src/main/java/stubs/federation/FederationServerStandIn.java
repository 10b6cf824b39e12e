// Stand-in, not project code: replaces the WS-Federation passive federation server (a sign-in service).
package stubs.federation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the WS-Federation passive federation server the gatekeeper sends browsers to, a
 * sign-in service that is not rebuilt here. It reads the parameters from the query string or an
 * urlencoded POST body and keeps no session:
 * <ul>
 * <li>wa=wsignin1.0 (wtrealm, wreply, wctx, and wreq or wreqptr, which it fetches once by HTTP GET):
 * shows a login form (200; the user name filled in from the request's DelegateTo token, and the
 * msg or msgid the gatekeeper sent shown). The form posts back the same parameters, wreq resolved,
 * with username and password; a wrong pair gets the form again (401). Else it answers a page that
 * auto-posts wa, wctx and wresult to wreply: wresult is the RequestSecurityTokenResponse with the
 * signed SAML 1.1 assertion for the user (TokenIssuer), its audience wtrealm, its ticket type and
 * lifetime those of the wreq's RST when it names them.</li>
 * <li>wa=wsignout1.0: auto-posts wa, wctx and wresult, an RSTR holding RequestedTokenCancelled, to
 * wreply.</li>
 * <li>wa=showerror1.0: shows the message sent (msg, or msgid with msgp0, msgp1, ...).</li>
 * </ul>
 */
public class FederationServerStandIn implements HttpHandler {

    static final String PATH = "/federation";

    private final TokenIssuer issuer;

    public FederationServerStandIn(TokenIssuer issuer) {
        this.issuer = issuer;
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = new LinkedHashMap<String, String>();
            parse(exchange.getRequestURI().getRawQuery(), params);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if ("POST".equals(exchange.getRequestMethod()) && contentType != null
                    && contentType.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(read(exchange.getRequestBody()), "UTF-8"), params);
            }
            String wa = params.get("wa");
            if ("wsignin1.0".equals(wa)) {
                signIn(exchange, params);
            } else if ("wsignout1.0".equals(wa)) {
                if (isBlank(params.get("wreply"))) {
                    page(exchange, 200, "Signed out", "<p>You are signed out.</p>");
                } else {
                    autoPost(exchange, params.get("wreply"), "wsignout1.0", params.get("wctx"),
                            TokenIssuer.cancelledResponse());
                }
            } else if ("showerror1.0".equals(wa)) {
                String back = isBlank(params.get("wreply")) ? ""
                        : "<p><a href=\"" + TokenIssuer.escape(params.get("wreply")) + "\">Back</a></p>";
                page(exchange, 200, "Sign-in error", "<p class=\"error\">" + TokenIssuer.escape(message(params))
                        + "</p>" + back);
            } else {
                page(exchange, 400, "Bad request", "<p>Unknown or missing wa: " + TokenIssuer.escape(wa) + "</p>");
            }
        } catch (Throwable e) {
            page(exchange, 500, "Error", "<p>" + TokenIssuer.escape(String.valueOf(e)) + "</p>");
        }
    }

    private void signIn(HttpExchange exchange, Map<String, String> params) throws Exception {
        if (isBlank(params.get("wtrealm")) || isBlank(params.get("wreply"))) {
            page(exchange, 400, "Bad request", "<p>wsignin1.0 needs wtrealm and wreply</p>");
            return;
        }
        String wreq = params.get("wreq");
        if (isBlank(wreq) && !isBlank(params.get("wreqptr"))) {
            try {
                wreq = fetch(params.get("wreqptr"));
            } catch (IOException e) {
                page(exchange, 502, "Bad gateway", "<p>Cannot fetch wreqptr: " + TokenIssuer.escape(e.getMessage())
                        + "</p>");
                return;
            }
            params.remove("wreqptr");
            params.put("wreq", wreq);
        }
        IssueRequest request = null;
        if (!isBlank(wreq)) {
            try {
                request = IssueRequest.parse(wreq);
            } catch (Exception e) {
                page(exchange, 400, "Bad request", "<p>Unreadable wreq: " + TokenIssuer.escape(e.getMessage())
                        + "</p>");
                return;
            }
        }
        String username = params.get("username");
        if (username == null) {
            loginForm(exchange, 200, params, request != null && request.delegateTo != null
                    ? request.delegateTo.username : "", message(params));
            return;
        }
        if (!issuer.checkPassword(username, params.get("password"))) {
            loginForm(exchange, 401, params, username, "Wrong user name or password");
            return;
        }
        String rstr = issuer.issueResponse(username, params.get("wtrealm"), request == null ? null : request.ticketType,
                request == null ? null : request.created, request == null ? null : request.expires);
        System.out.println("Federation server stand-in: signed in " + username + " to " + params.get("wtrealm"));
        autoPost(exchange, params.get("wreply"), "wsignin1.0", params.get("wctx"), rstr);
    }

    private static String message(Map<String, String> params) {
        if (!isBlank(params.get("msg"))) {
            return params.get("msg");
        }
        if (isBlank(params.get("msgid"))) {
            return "";
        }
        StringBuilder sb = new StringBuilder(params.get("msgid"));
        for (int i = 0; params.containsKey("msgp" + i); i++) {
            sb.append(' ').append(params.get("msgp" + i));
        }
        return sb.toString();
    }

    private static void loginForm(HttpExchange exchange, int status, Map<String, String> params, String username,
            String message) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (!isBlank(message)) {
            sb.append("<p class=\"error\">").append(TokenIssuer.escape(message)).append("</p>");
        }
        sb.append("<form method=\"post\" action=\"").append(TokenIssuer.escape(exchange.getRequestURI().getPath()))
                .append("\">");
        for (String name : new String[] { "wa", "wtrealm", "wreply", "wctx", "wreq" }) {
            if (params.get(name) != null) {
                sb.append(hidden(name, params.get(name)));
            }
        }
        sb.append("<p>User name <input name=\"username\" value=\"").append(TokenIssuer.escape(username))
                .append("\"/></p><p>Password <input type=\"password\" name=\"password\"/></p>")
                .append("<p><input type=\"submit\" value=\"Sign in\"/></p></form>");
        page(exchange, status, "Sign in", sb.toString());
    }

    private static void autoPost(HttpExchange exchange, String wreply, String wa, String wctx, String wresult)
            throws IOException {
        StringBuilder sb = new StringBuilder("<html><head><title>Working...</title></head>")
                .append("<body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"")
                .append(TokenIssuer.escape(wreply)).append("\">").append(hidden("wa", wa));
        if (wctx != null) {
            sb.append(hidden("wctx", wctx));
        }
        sb.append(hidden("wresult", wresult))
                .append("<noscript><p><input type=\"submit\" value=\"Continue\"/></p></noscript></form></body></html>");
        answer(exchange, 200, sb.toString());
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + TokenIssuer.escape(value) + "\"/>";
    }

    private static String fetch(String url) throws IOException {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            throw new IOException("not an HTTP URL: " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            return new String(read(connection.getInputStream()), "UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static void parse(String query, Map<String, String> params) throws IOException {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            if (name.length() > 0 && !params.containsKey(name)) {
                params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    private static void page(HttpExchange exchange, int status, String title, String body) throws IOException {
        answer(exchange, status, "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body
                + "</body></html>");
    }

    private static void answer(HttpExchange exchange, int status, String html) throws IOException {
        byte[] bytes = html.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
