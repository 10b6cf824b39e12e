// Stand-in, not project code: replaces the WS-Trust security token service (a sign-in service).
package stubs.federation;

import java.io.IOException;
import java.io.OutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the security token service the gatekeeper calls over WS-Trust (February 2005), a
 * sign-in service that is not rebuilt here. It serves RST Issue only, as a SOAP 1.1 POST: the user
 * is the DelegateTo token's (a user name token, checked against the user table when it carries a
 * password and else only looked up, or an X.509 certificate whose subject CN is the user) or else
 * the last wsse:UsernameToken of the security header, whose password must match; every other
 * header user name token that carries a password (an endorsing service account) must match as
 * well. A LoginAs request claim naming a known user makes that user the subject. The answer is
 * the RequestSecurityTokenResponse with the signed SAML 1.1 assertion for the AppliesTo relying
 * party (TokenIssuer). A wrong password or unknown user gets a SOAP fault wst:FailedAuthentication
 * (HTTP 500); a request it can't read, or other than Issue, wst:InvalidRequest. It keeps no state.
 */
public class TokenServiceStandIn implements HttpHandler {

    static final String PATH = "/TokenService/services/Trust";

    private final TokenIssuer issuer;

    public TokenServiceStandIn(TokenIssuer issuer) {
        this.issuer = issuer;
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "");
                return;
            }
            IssueRequest request;
            try {
                request = IssueRequest.parse(exchange.getRequestBody());
            } catch (Exception e) {
                fault(exchange, "InvalidRequest", "Unreadable request: " + e.getMessage());
                return;
            }
            if (request.requestType == null || !request.requestType.endsWith("/Issue")) {
                fault(exchange, "InvalidRequest", "Only Issue requests are served, not " + request.requestType);
                return;
            }
            if (request.appliesTo == null || request.appliesTo.length() == 0) {
                fault(exchange, "InvalidRequest", "The request names no AppliesTo relying party");
                return;
            }
            String user = authenticate(request);
            if (user == null) {
                fault(exchange, "FailedAuthentication", "Wrong user name or password");
                return;
            }
            String rstr = issuer.issueResponse(user, request.appliesTo, request.ticketType, request.created,
                    request.expires);
            System.out.println("Security token service stand-in: issued " + (request.ticketType == null ? "TGT"
                    : request.ticketType) + " for " + user + " to " + request.appliesTo);
            answer(exchange, 200, envelope("<wsa:Action xmlns:wsa=\"" + TokenIssuer.WSA_NS + "\">" + TokenIssuer.WST_NS
                    + "/RSTR/Issue</wsa:Action>", rstr));
        } catch (Throwable e) {
            fault(exchange, "RequestFailed", String.valueOf(e));
        }
    }

    /**
     * @return the subject of the token to issue, or null when the credentials don't hold
     */
    private String authenticate(IssueRequest request) {
        for (IssueRequest.Credentials c : request.headerTokens) {
            if (c.password != null && !issuer.checkPassword(c.username, c.password)) {
                return null;
            }
        }
        IssueRequest.Credentials subject = request.delegateTo;
        if (subject == null && !request.headerTokens.isEmpty()) {
            subject = request.headerTokens.get(request.headerTokens.size() - 1);
            if (subject.password == null) {
                return null;
            }
        }
        if (subject == null || !issuer.isUser(subject.username)
                || (subject.password != null && !issuer.checkPassword(subject.username, subject.password))) {
            return null;
        }
        if (request.loginAs != null && request.loginAs.length() > 0) {
            return issuer.isUser(request.loginAs) ? request.loginAs : null;
        }
        return subject.username;
    }

    private static String envelope(String header, String body) {
        return "<soapenv:Envelope xmlns:soapenv=\"" + IssueRequest.SOAP11_NS + "\" xmlns:wst=\"" + TokenIssuer.WST_NS
                + "\"><soapenv:Header>" + header + "</soapenv:Header><soapenv:Body>" + body
                + "</soapenv:Body></soapenv:Envelope>";
    }

    private static void fault(HttpExchange exchange, String wstCode, String reason) throws IOException {
        System.out.println("Security token service stand-in: fault wst:" + wstCode + ": " + reason);
        answer(exchange, 500, envelope("", "<soapenv:Fault><faultcode>wst:" + wstCode + "</faultcode><faultstring>"
                + TokenIssuer.escape(reason) + "</faultstring></soapenv:Fault>"));
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
