package org.eclipse.alf.security.sso.common.ws.client.secctx;

import java.util.ArrayList;
import java.util.List;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.credentials.AuthnCredentialsFactory;
import org.eclipse.alf.security.sso.common.credentials.SignatureCredentials;
import org.eclipse.alf.security.sso.common.keystore.KeystoreProvider;
import org.eclipse.alf.security.sso.common.ws.model.WSModelException;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.WSSecExtObjectBuilder;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.UsernameToken;

/**
 * The WS-Security settings of a WS-Trust message: the elements of the wsse:Security header, its
 * actor, and whether and with which key the SOAP body is signed. A plain context adds nothing.
 */
public class SecurityContext {

    private static final Logger log = Logger.getLogger(SecurityContext.class);

    private String actor;

    private final List<OMElement> securityHeaderElements = new ArrayList<OMElement>();

    private boolean doSignature = false;

    private KeystoreProvider keystoreProvider;

    private String sigCertAlias;

    private String sigKeyPass;

    private String sigCertInclusionMethod;

    public void setActor(String actor) {
        this.actor = actor;
    }

    public void addElementToSecurityHeader(OMElement el) {
        if (el != null) {
            securityHeaderElements.add(el);
        }
    }

    /**
     * Have the SOAP body signed with the key of the alias.
     */
    public void setDoSignature() {
        this.doSignature = true;
    }

    public void setKeystoreProvider(KeystoreProvider keystoreProvider) {
        this.keystoreProvider = keystoreProvider;
    }

    public void setSigCertAlias(String sigCertAlias) {
        this.sigCertAlias = sigCertAlias;
    }

    public void setSigKeyPass(String sigKeyPass) {
        this.sigKeyPass = sigKeyPass;
    }

    /**
     * @param sigCertInclusionMethod how the signature refers to the certificate: DirectReference,
     *            IssuerSerial, X509KeyIdentifier, SKIKeyIdentifier, EmbeddedKeyName or Thumbprint
     */
    public void setSigCertInclusionMethod(String sigCertInclusionMethod) {
        this.sigCertInclusionMethod = sigCertInclusionMethod;
    }

    /**
     * @return the user name of the first wsse:UsernameToken in the security header, or null when
     *         the header carries no user credentials
     */
    public String getOfcUsername() {
        UsernameToken probe = new UsernameToken();
        for (OMElement el : securityHeaderElements) {
            try {
                if (probe.isCompatibleElement(el)) {
                    return ((UsernameToken) probe.fromOM(el)).getUsername();
                }
            } catch (WSModelException e) {
                log.error("Error reading wsse:UsernameToken of the security header", e);
            }
        }
        return null;
    }

    /**
     * Adds the wsse:Security header with this context's elements and actor, and signs the SOAP
     * body when asked.
     *
     * @return the envelope to send (a new one when it was signed)
     */
    public SOAPEnvelope secureEnvelope(SOAPEnvelope envelope) throws SSOException {
        if (!securityHeaderElements.isEmpty()) {
            SOAPFactory factory = (SOAPFactory) envelope.getOMFactory();
            SOAPHeader header = envelope.getHeader();
            if (header == null) {
                header = factory.createSOAPHeader(envelope);
            }
            SOAPHeaderBlock security = header.addHeaderBlock("Security", WSSecExtObjectBuilder.createWSSENamespace());
            if (actor != null) {
                security.setRole(actor);
            }
            for (OMElement el : securityHeaderElements) {
                security.addChild(el.cloneOMElement());
            }
        }
        if (!doSignature) {
            return envelope;
        }
        if (keystoreProvider == null || keystoreProvider.getKeystore() == null) {
            String errorMessage = "No keystore for the message signature";
            log.error(errorMessage);
            throw new SSOException(errorMessage);
        }
        SignatureCredentials signatureCredentials = AuthnCredentialsFactory.getInstance().createSignatureCredentials(
            keystoreProvider.getKeystore(), sigCertAlias, sigKeyPass);
        signatureCredentials.setKeyIdentifier(sigCertInclusionMethod);
        return signatureCredentials.sign(envelope);
    }
}
