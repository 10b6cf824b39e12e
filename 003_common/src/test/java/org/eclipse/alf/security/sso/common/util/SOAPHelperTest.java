/*
 * Checks the order in which SOAPHelper.extractSOAPAction picks a SOAP request's action. The
 * SOAPAction header comes first, then the action parameter of the content type, then the
 * wsa:Action in the envelope header. All three requests share one envelope, so only the request
 * differs between the assertions.
 */
package org.eclipse.alf.security.sso.common.util;

import static org.eclipse.alf.security.sso.common.http.CoreTestSupport.headers;
import static org.eclipse.alf.security.sso.common.http.CoreTestSupport.map;
import static org.eclipse.alf.security.sso.common.http.CoreTestSupport.request;
import static org.junit.Assert.assertEquals;

import org.apache.axiom.soap.SOAPEnvelope;
import org.junit.Test;

/**
 * How the gatekeeper finds a SOAP request's action, which a service's SOAPMatcher matches: no job
 * test sends a request without the SOAPAction header.
 */
public class SOAPHelperTest {

    @Test
    public void actionComesFromHeaderThenContentTypeThenAddressing() throws Exception {
        SOAPEnvelope env = SOAPHelper.buildSOAPElement("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:wsa=\"http://www.w3.org/2005/08/addressing\"><soap:Header><wsa:Action>urn:ex:listOrders</wsa:Action>"
                + "</soap:Header><soap:Body><getOrders/></soap:Body></soap:Envelope>");
        // The header value arrives in quotes and comes back without them. It wins over the
        // envelope's wsa:Action of urn:ex:listOrders.
        assertEquals("urn:ex:getOrders", SOAPHelper.extractSOAPAction(
                request(map("getMethod", "POST", "getContentType", "text/xml"), headers("SOAPAction", "\"urn:ex:getOrders\"")), env));
        assertEquals("urn:ex:putOrders", SOAPHelper.extractSOAPAction(request(map("getMethod", "POST",
                "getContentType", "application/soap+xml; charset=utf-8; action=\"urn:ex:putOrders\""), headers()), env));
        // With no header and no action parameter, the wsa:Action text is used, not the body's
        // getOrders element.
        assertEquals("urn:ex:listOrders", SOAPHelper.extractSOAPAction(
                request(map("getMethod", "POST", "getContentType", "text/xml"), headers()), env));
    }
}
