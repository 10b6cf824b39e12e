/*
 * Turns a security token service reply, given as text or as a parsed envelope, into the first
 * element of its SOAP body or a WSTrustClientException. The string overload parses the text with
 * StAX and Axiom and then hands the envelope to the envelope overload. That overload checks the
 * body, then a fault, then the payload, in that order. For a fault, getFaultCode picks the most
 * specific code, getResultCode maps it to a result code, and getFaultReason supplies the text for
 * the error message.
 */
package org.eclipse.alf.security.sso.common.ws.client;

import java.io.StringReader;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPFaultClassifier;
import org.apache.axiom.soap.SOAPFaultText;
import org.apache.axiom.soap.impl.builder.StAXSOAPModelBuilder;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.ws.client.api.WSTrustClientConfiguration;
import org.eclipse.alf.security.sso.common.ws.client.secctx.SecurityContext;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.WSSecExtObjectBuilder;
import org.eclipse.alf.security.sso.common.ws.model.trust.WSTrust;

/**
 * Reads the answer to a WS-Trust request: the payload of the SOAP body, or the SOAP fault as a
 * WSTrustClientException carrying the fault code.
 */
public class RSTDeserializer {

    private static final Logger log = Logger.getLogger(RSTDeserializer.class);

    private final WSTrustClientConfiguration configuration;

    private SecurityContext securityContext;

    public RSTDeserializer(WSTrustClientConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setSecurityContext(SecurityContext securityContext) {
        this.securityContext = securityContext;
    }

    /**
     * @return the first element of the SOAP body
     */
    public OMElement receiveSOAPMessage(String envelopeXml) throws WSTrustClientException {
        SOAPEnvelope envelope;
        try {
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // DTD processing and external entity resolution are switched off before the reader is
            // made, so the reply text cannot make the parser load a DTD or fetch entity content.
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            XMLStreamReader reader = inputFactory.createXMLStreamReader(new StringReader(envelopeXml));
            envelope = new StAXSOAPModelBuilder(reader, null).getSOAPEnvelope();
            // Axiom builds the tree lazily, so building it here makes a parse error anywhere in
            // the message surface inside this try as code 110, instead of later while the body is
            // read.
            envelope.build();
        } catch (Exception e) {
            String errorMessage = "Error reading SOAP message";
            log.error(errorMessage, e);
            // Any parse failure, whatever its type, becomes the unspecified STS error 110, with
            // the original exception kept as the cause.
            throw new WSTrustClientException(WSTrustClientResult.RESULT_ERR_UNSPECIFIED_STS_ERROR, errorMessage, e);
        }
        return receiveSOAPMessage(envelope);
    }

    /**
     * @return the first element of the SOAP body
     */
    public OMElement receiveSOAPMessage(SOAPEnvelope envelope) throws WSTrustClientException {
        SOAPBody body = envelope.getBody();
        // A missing body, like an empty one further down, yields 110 with no fault code.
        if (body == null) {
            throw new WSTrustClientException(WSTrustClientResult.RESULT_ERR_UNSPECIFIED_STS_ERROR, "SOAP message without body");
        }
        // A fault ends the call even though the transport worked; the exception carries the fault
        // code, so a caller can tell a failed login (150) from any other fault (80).
        if (body.hasFault()) {
            SOAPFault fault = body.getFault();
            QName faultCode = getFaultCode(fault);
            String errorMessage = "SOAP fault " + faultCode + ": " + getFaultReason(fault);
            log.error(errorMessage);
            throw new WSTrustClientException(getResultCode(faultCode), faultCode, errorMessage, null);
        }
        OMElement payload = body.getFirstElement();
        if (payload == null) {
            throw new WSTrustClientException(WSTrustClientResult.RESULT_ERR_UNSPECIFIED_STS_ERROR, "Empty SOAP body");
        }
        return payload;
    }

    /**
     * @return the most specific fault code: the last SOAP 1.2 subcode, or the code
     */
    private static QName getFaultCode(SOAPFault fault) {
        SOAPFaultClassifier code = fault.getCode();
        if (code == null) {
            return null;
        }
        // Descends to the innermost subcode: for Code Value env:Sender with Subcode Value
        // wst:FailedAuthentication the result is wst:FailedAuthentication, not env:Sender.
        while (code.getSubCode() != null) {
            code = code.getSubCode();
        }
        return code.getValueAsQName();
    }

    private static String getFaultReason(SOAPFault fault) {
        if (fault.getReason() == null) {
            return null;
        }
        String reason = fault.getReason().getText();
        // When the reason's combined text is blank, the first Text child is tried instead; the
        // result is trimmed, and it is null when neither gives any text.
        if (reason == null || reason.trim().length() == 0) {
            SOAPFaultText text = fault.getReason().getFirstSOAPText();
            reason = (text == null) ? null : text.getText();
        }
        return reason == null ? null : reason.trim();
    }

    /**
     * @return 150 for FailedAuthentication in the WS-Trust or WS-Security namespace, else 80
     */
    static int getResultCode(QName faultCode) {
        // Both the local name and the namespace must match: FailedAuthentication in the
        // WS-Security namespace or in a namespace WSTrust supports gives 150. The same local name
        // in another namespace, any other code, or a null code gives 80.
        if (faultCode != null && "FailedAuthentication".equals(faultCode.getLocalPart())
                && (WSTrust.isSupportedNamespace(faultCode.getNamespaceURI()) || WSSecExtObjectBuilder.WSSE_NS.equals(faultCode.getNamespaceURI()))) {
            return WSTrustClientResult.RESULT_ERR_INVALID_USERID_OR_PASSWORD;
        }
        return WSTrustClientResult.RESULT_ERR_SOAP_FAULT;
    }
}
