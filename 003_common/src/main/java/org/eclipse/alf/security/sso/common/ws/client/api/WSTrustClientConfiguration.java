/*
 * Holds the client's transport and the two Axis2 paths as plain settable values with no checks;
 * WSTrustAxis2ClientFactory.init reads the paths.
 */
package org.eclipse.alf.security.sso.common.ws.client.api;

/**
 * Settings of the WS-Trust client: its transport and the transport's configuration files.
 */
public class WSTrustClientConfiguration {

    /**
     * The transport that sends requests; WSTrustAxis2ClientFactory is one implementation.
     */
    private WSTrustClientFactory clientFactory;

    /**
     * WSTrustAxis2ClientFactory uses these paths only when they name an existing directory or
     * file.
     */
    private String axis2Repository;

    private String axis2Xml;

    public WSTrustClientFactory getClientFactory() {
        return clientFactory;
    }

    public void setClientFactory(WSTrustClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    public String getAxis2Repository() {
        return axis2Repository;
    }

    public void setAxis2Repository(String axis2Repository) {
        this.axis2Repository = axis2Repository;
    }

    public String getAxis2Xml() {
        return axis2Xml;
    }

    public void setAxis2Xml(String axis2Xml) {
        this.axis2Xml = axis2Xml;
    }
}
