package org.eclipse.alf.security.sso.common.util;

import static org.eclipse.alf.security.sso.common.http.CoreTestSupport.headers;
import static org.eclipse.alf.security.sso.common.http.CoreTestSupport.map;
import static org.eclipse.alf.security.sso.common.http.CoreTestSupport.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.apache.axiom.soap.SOAPEnvelope;
import org.eclipse.alf.security.sso.common.http.CoreTestSupport;
import org.junit.Test;

/**
 * How the gatekeeper recognizes a SOAP request, finds its action and takes the token addressed to
 * its relying party from the wsse:Security headers.
 */
public class SOAPHelperTest {

    private static final String RP = "uri:org:eclipse:alf:sso:relyingparty:web:test:app1";

    private static String envelope(String actor) {
        return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\""
                + " xmlns:wsa=\"http://www.w3.org/2005/08/addressing\"><soap:Header>"
                + "<wsa:Action>urn:ex:listOrders</wsa:Action>"
                + "<wsse:Security soap:actor=\"" + actor + "\">" + CoreTestSupport.assertionXml() + "</wsse:Security>"
                + "<wsse:Security><wsse:UsernameToken><wsse:Username>bob</wsse:Username></wsse:UsernameToken></wsse:Security>"
                + "</soap:Header><soap:Body><getOrders/></soap:Body></soap:Envelope>";
    }

    @Test
    public void tokenIsTakenFromTheSecurityHeaderOfTheRelyingParty() throws Exception {
        SOAPEnvelope env = SOAPHelper.buildSOAPEnvelope(new ByteArrayInputStream(envelope(RP).getBytes("UTF-8")));
        assertEquals("alice", SOAPHelper.extractSSOTokenFromSOAPMessage(env, RP).getSubjectName());
        assertNull(SOAPHelper.extractSSOTokenFromSOAPMessage(env, ""));
        assertNull(SOAPHelper.extractSSOTokenFromSOAPMessage(env, RP + ":other"));

        SOAPEnvelope noActor = SOAPHelper.buildSOAPElement(envelope("").replace(" soap:actor=\"\"", ""));
        assertEquals("alice", SOAPHelper.extractSSOTokenFromSOAPMessage(noActor, "").getSubjectName());
        assertTrue(SOAPHelper.isSOAPEnvelope(XMLHelper.toOM(envelope(RP))));
        assertFalse(SOAPHelper.isSOAPEnvelope(XMLHelper.toOM(CoreTestSupport.assertionXml())));
    }

    @Test
    public void actionComesFromHeaderThenContentTypeThenAddressing() throws Exception {
        SOAPEnvelope env = SOAPHelper.buildSOAPElement(envelope(RP));
        assertEquals("urn:ex:getOrders", SOAPHelper.extractSOAPAction(
                request(map("getMethod", "POST", "getContentType", "text/xml"), headers("SOAPAction", "\"urn:ex:getOrders\"")), env));
        assertEquals("urn:ex:putOrders", SOAPHelper.extractSOAPAction(request(map("getMethod", "POST",
                "getContentType", "application/soap+xml; charset=utf-8; action=\"urn:ex:putOrders\""), headers()), env));
        assertEquals("urn:ex:listOrders", SOAPHelper.extractSOAPAction(
                request(map("getMethod", "POST", "getContentType", "text/xml"), headers()), env));
    }

    @Test
    public void soapRequestProfile() throws Exception {
        assertTrue(SOAPHelper.isSOAPRequestProfile(request(map("getMethod", "POST", "getContentType", "text/xml; charset=UTF-8"), headers())));
        assertTrue(SOAPHelper.isSOAPRequestProfile(request(map("getMethod", "POST", "getContentType", "application/octet-stream"),
                headers("SOAPAction", "\"\""))));
        assertFalse(SOAPHelper.isSOAPRequestProfile(request(map("getMethod", "GET", "getContentType", "text/xml"), headers())));
        assertFalse(SOAPHelper.isSOAPRequestProfile(request(map("getMethod", "POST",
                "getContentType", "application/x-www-form-urlencoded"), headers())));
        assertTrue(SOAPHelper.isMTOMSOAPProfile(request(map("getContentType",
                "multipart/related; type=\"application/xop+xml\"; boundary=b1"), headers())));
    }
}
