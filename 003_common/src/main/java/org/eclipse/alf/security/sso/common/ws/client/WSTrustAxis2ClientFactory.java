/*
 * Sends a WS-Trust SOAP envelope with Axis2 and returns the reply envelope, faults included, or
 * throws a WSTrustClientException classified by the kind of transport failure. init only records
 * the two configuration paths. The Axis2 configuration context is built from those paths on the
 * first sendReceive and then shared by every later call, so init must run first, and later changes
 * to the paths have no effect. Each sendReceive makes its own ServiceClient and releases its
 * transport when done.
 */
package org.eclipse.alf.security.sso.common.ws.client;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.OperationClient;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.wsdl.WSDLConstants;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.ws.client.api.WSTrustClientConfiguration;
import org.eclipse.alf.security.sso.common.ws.client.api.WSTrustClientFactory;

/**
 * The default WS-Trust transport: an Axis2 client (HTTP or HTTPS POST of the SOAP envelope).
 * Axis2 is configured from the axis2repo folder and the axis2xml file when they exist, else from
 * its built-in defaults.
 */
public class WSTrustAxis2ClientFactory implements WSTrustClientFactory {

    private static final Logger log = Logger.getLogger(WSTrustAxis2ClientFactory.class);

    /**
     * Path of the Axis2 repository folder; it is ignored unless it names an existing directory
     * when the context is first built.
     */
    private String axis2Repository;

    /**
     * Path of the Axis2 configuration file; it is ignored unless it names an existing file when
     * the context is first built.
     */
    private String axis2Xml;

    /**
     * Built once, lazily, by getConfigurationContext, and null until the first send.
     */
    private ConfigurationContext configurationContext;

    public void init(WSTrustClientConfiguration configuration) throws SSOException {
        axis2Repository = configuration.getAxis2Repository();
        axis2Xml = configuration.getAxis2Xml();
    }

    /**
     * Synchronized, so that concurrent first calls build one shared context rather than several.
     */
    private synchronized ConfigurationContext getConfigurationContext() throws AxisFault {
        if (configurationContext == null) {
            // A path that does not exist, or is of the wrong kind, is passed as null, which makes
            // Axis2 use its defaults for that part instead of failing.
            String repository = (axis2Repository != null && new File(axis2Repository).isDirectory()) ? axis2Repository : null;
            String xml = (axis2Xml != null && new File(axis2Xml).isFile()) ? axis2Xml : null;
            if (log.isDebugEnabled()) {
                log.debug("Creating Axis2 configuration from repository " + repository + " and " + xml);
            }
            configurationContext = ConfigurationContextFactory.createConfigurationContextFromFileSystem(repository, xml);
        }
        return configurationContext;
    }

    public SOAPEnvelope sendReceive(SOAPEnvelope envelope, String epr, String soapAction, int timeOutInMilliSeconds)
        throws WSTrustClientException {
        ServiceClient serviceClient = null;
        try {
            serviceClient = new ServiceClient(getConfigurationContext(), null);
            Options options = serviceClient.getOptions();
            options.setTo(new EndpointReference(epr));
            options.setAction(soapAction);
            // The same value bounds the whole exchange, the socket connect and each socket read; a
            // reply that stalls longer raises a SocketTimeoutException, which is mapped to 140
            // below.
            options.setTimeOutInMilliSeconds(timeOutInMilliSeconds);
            options.setProperty(HTTPConstants.SO_TIMEOUT, Integer.valueOf(timeOutInMilliSeconds));
            options.setProperty(HTTPConstants.CONNECTION_TIMEOUT, Integer.valueOf(timeOutInMilliSeconds));
            // the fault envelope is returned and read by RSTDeserializer
            options.setExceptionToBeThrownOnSOAPFault(false);

            OperationClient operationClient = serviceClient.createClient(ServiceClient.ANON_OUT_IN_OP);
            MessageContext requestContext = new MessageContext();
            requestContext.setEnvelope(envelope);
            operationClient.addMessageContext(requestContext);
            // Passing true blocks until the reply has arrived, so the incoming message context can
            // be read right after.
            operationClient.execute(true);
            MessageContext responseContext = operationClient.getMessageContext(WSDLConstants.MESSAGE_LABEL_IN_VALUE);
            SOAPEnvelope response = responseContext.getEnvelope();
            // The reply is fully built before the finally block cleans up the transport, because
            // reading a lazily built envelope after its connection is released would fail.
            response.build();
            return response;
        } catch (AxisFault e) {
            throw toClientException(e, epr);
        } finally {
            // Cleanup failures are only logged, so they never replace the returned envelope or the
            // exception already being thrown.
            if (serviceClient != null) {
                try {
                    serviceClient.cleanupTransport();
                    serviceClient.cleanup();
                } catch (AxisFault e) {
                    log.warn("Error cleaning up the Axis2 client", e);
                }
            }
        }
    }

    /**
     * Connection refused gives 160, a read time-out 140, any other transport failure 120.
     */
    private static WSTrustClientException toClientException(AxisFault fault, String epr) {
        int resultCode = WSTrustClientResult.RESULT_ERR_STS_ERROR;
        // Walks the cause chain and stops at the first ConnectException or SocketTimeoutException.
        // An AxisFault that wraps a SocketTimeoutException two causes deep still gives 140, while
        // a fault with neither in its chain keeps 120.
        for (Throwable t = fault; t != null; t = t.getCause()) {
            if (t instanceof ConnectException) {
                resultCode = WSTrustClientResult.RESULT_ERR_CONNECTION_REFUSED;
                break;
            }
            if (t instanceof SocketTimeoutException) {
                resultCode = WSTrustClientResult.RESULT_ERR_READ_TIMED_OUT;
                break;
            }
        }
        String errorMessage = "Error calling the security token service at " + epr + ": " + fault.getMessage();
        log.error(errorMessage, fault);
        return new WSTrustClientException(resultCode, errorMessage, fault);
    }
}
