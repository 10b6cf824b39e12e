/*
 * Builds a WS-Trust Issue request for a SAML 1.x token from values stored through its setters.
 * RSTRequest.toOM writes the RequestSecurityToken and RequestType, then addRequestElements here
 * adds the remaining elements in a fixed order. The setters only store their values, so the tree
 * reflects the state at the moment toOM runs. Each toOM call also stamps a fresh Lifetime from the
 * current clock.
 */
package org.eclipse.alf.security.sso.common.ws.client.message.trust.issue;

import java.util.ArrayList;
import java.util.List;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.eclipse.alf.security.sso.common.token.SSOClaim;
import org.eclipse.alf.security.sso.common.token.SSOTokenTicketType;
import org.eclipse.alf.security.sso.common.ws.client.message.trust.RSTRequest;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.WSSecExtObjectBuilder;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.SAML1Token;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.SecurityToken;
import org.eclipse.alf.security.sso.common.ws.model.trust.WSTrust;

/**
 * WS-Trust Issue request for a SAML 1.x token:
 * <pre>
 * wst:RequestSecurityToken
 *   wst:RequestType          .../trust/Issue
 *   wst:TokenType            urn:oasis:names:tc:SAML:1.0:assertion#Assertion
 *   wsp:AppliesTo/wsa:EndpointReference/wsa:Address   the relying party URI
 *   wst:Lifetime/wsu:Created, wsu:Expires             now, now + ttl seconds
 *   wst:AuthenticationType   the authentication type URI
 *   wst:DelegateTo/...       the subject's token
 *   wst:Claims Dialect=REQUEST_CLAIMS_NS
 *     TicketType             (in REQUEST_CLAIMS_NS) TGT or ST
 *     one element per claim value, named by the claim's namespace and name
 * </pre>
 * Elements whose value is not set are left out.
 */
public class RSTIssueRequest extends RSTRequest {

    /** Namespace of the request claims, the Claims dialect and the TicketType element */
    public static final String REQUEST_CLAIMS_NS = "http://www.eclipse.org/alf/sso/1.0/request/claims";

    /**
     * Local name of the ticket type element inside Claims.
     */
    public static final String TICKET_TYPE_LN = "TicketType";

    /**
     * Each of these stays null until set, and a null value leaves its element out of the request.
     */
    private String appliesTo;
    private SSOTokenTicketType ticketType;
    private Long ttl;
    private String authenticationType;
    private SecurityToken delegateToSecurityToken;
    /**
     * Kept in the order added; a claim added twice is kept twice and produces its elements twice.
     */
    private final List<SSOClaim> claims = new ArrayList<SSOClaim>();

    public RSTIssueRequest() {
    }

    @Override
    public String getAction() {
        return WSTrust.ACTION_RST_ISSUE;
    }

    @Override
    protected String getRequestType() {
        return WSTrust.REQUEST_TYPE_ISSUE;
    }

    /**
     * @param rpuri the relying party URI the token is for
     */
    public void setAppliesTo(String rpuri) {
        this.appliesTo = rpuri;
    }

    public void setTicketType(SSOTokenTicketType ticketType) {
        this.ticketType = ticketType;
    }

    /**
     * @param ttl the lifetime asked for, in seconds
     */
    public void setTtl(Long ttl) {
        this.ttl = ttl;
    }

    public void setAuthenticationType(String authenticationType) {
        this.authenticationType = authenticationType;
    }

    public void setDelegateToSecurityToken(SecurityToken delegateToSecurityToken) {
        this.delegateToSecurityToken = delegateToSecurityToken;
    }

    public void addClaim(SSOClaim claim) {
        // A null claim is ignored, so the list never holds null.
        if (claim != null) {
            claims.add(claim);
        }
    }

    @Override
    protected void addRequestElements(OMElement rst, OMNamespace wst) {
        OMFactory factory = OMAbstractFactory.getOMFactory();
        // TokenType is written whatever else is set, right after RequestType.
        factory.createOMElement("TokenType", wst, rst).setText(SAML1Token.TOKEN_TYPE);
        if (appliesTo != null) {
            OMElement appliesToEl = factory.createOMElement("AppliesTo", factory.createOMNamespace(WSTrust.WSP_NS, WSTrust.WSP_PREFIX), rst);
            OMNamespace wsa = factory.createOMNamespace(WSTrust.WSA_NS, WSTrust.WSA_PREFIX);
            OMElement eprEl = factory.createOMElement("EndpointReference", wsa, appliesToEl);
            factory.createOMElement("Address", wsa, eprEl).setText(appliesTo);
        }
        if (ttl != null) {
            OMNamespace wsu = WSSecExtObjectBuilder.createWSUNamespace();
            OMElement lifetime = factory.createOMElement("Lifetime", wst, rst);
            // Created and Expires come from one clock reading, so they differ by exactly ttl
            // seconds: a ttl of 3600 gives an Expires 3,600,000 ms after Created.
            long now = System.currentTimeMillis();
            factory.createOMElement("Created", wsu, lifetime).setText(WSSecExtObjectBuilder.formatDateTime(now));
            factory.createOMElement("Expires", wsu, lifetime).setText(WSSecExtObjectBuilder.formatDateTime(now + ttl.longValue() * 1000L));
        }
        if (authenticationType != null) {
            factory.createOMElement("AuthenticationType", wst, rst).setText(authenticationType);
        }
        if (delegateToSecurityToken != null) {
            // Unlike CancelTarget in the cancel request, DelegateTo is left out entirely, not
            // written empty, when the token yields no element.
            OMElement tokenEl = delegateToSecurityToken.toOM();
            if (tokenEl != null) {
                factory.createOMElement("DelegateTo", wst, rst).addChild(tokenEl);
            }
        }
        // Claims appears only when a ticket type or at least one claim is set; TicketType, if
        // present, comes before the claim elements.
        if (ticketType != null || !claims.isEmpty()) {
            OMElement claimsEl = factory.createOMElement("Claims", wst, rst);
            claimsEl.addAttribute("Dialect", REQUEST_CLAIMS_NS, null);
            if (ticketType != null) {
                OMNamespace claimsNS = factory.createOMNamespace(REQUEST_CLAIMS_NS, "rc");
                factory.createOMElement(TICKET_TYPE_LN, claimsNS, claimsEl).setText(ticketType.getTicketTypeName());
            }
            for (SSOClaim claim : claims) {
                OMNamespace claimNS = factory.createOMNamespace(claim.getNamespace(), "c");
                // A single value wins over the list: a claim with value x gives one element with
                // text x even if it also has a values list. A claim with neither gives one empty
                // element. Otherwise each value gets its own element, so values a and b give two
                // elements.
                if (claim.getValue() != null || claim.getValues() == null || claim.getValues().isEmpty()) {
                    OMElement claimEl = factory.createOMElement(claim.getName(), claimNS, claimsEl);
                    if (claim.getValue() != null) {
                        claimEl.setText(claim.getValue());
                    }
                } else {
                    for (String value : claim.getValues()) {
                        factory.createOMElement(claim.getName(), claimNS, claimsEl).setText(value);
                    }
                }
            }
        }
    }
}
