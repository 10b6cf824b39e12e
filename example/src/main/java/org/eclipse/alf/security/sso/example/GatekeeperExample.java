package org.eclipse.alf.security.sso.example;

import java.io.File;
import java.net.InetSocketAddress;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import stubs.federation.FederationStandIns;

/**
 * Starts the example: the stand-ins of the federation server (port 9081) and the security token
 * service (port 9082), which the configuration names, then Jetty on 127.0.0.1 with the example
 * web application (its WEB-INF/web.xml puts the gatekeeper's filter loader in front of
 * ExampleServlet, and lets the container authenticate /basic/* with BASIC against
 * WEB-INF/example-realm.properties; the gatekeeper's configuration is in WEB-INF/alfssogatekeeper/conf).
 * Argument: the web application directory (default example/src/main/webapp).
 * System property gatekeeper.example.port: Jetty's port (default 8480).
 */
public class GatekeeperExample
{
    /** The web application's context path; the configuration's URIs begin with it */
    public static final String CONTEXT_PATH = "/example";

    /** Jetty's port unless the system property says otherwise */
    public static final int PORT_DEFAULT = 8480;

    /**
     * Starts Jetty on 127.0.0.1 with the web application in the given directory, at /example.
     * @param webappDir the exploded web application
     * @param port the port, 0 for any free one
     * @return the started server
     * @throws Exception
     */
    public static Server startGatekeeper(File webappDir, int port) throws Exception
    {
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        WebAppContext context = new WebAppContext(webappDir.getAbsolutePath(), CONTEXT_PATH);
        // the container's users for the BASIC-authenticated part (web.xml's realm "example")
        context.getSecurityHandler().setLoginService(
                new HashLoginService("example", new File(webappDir, "WEB-INF/example-realm.properties").getPath()));
        server.setHandler(context);
        server.start();
        if (context.isAvailable() == false)
        {
            server.stop();
            throw new IllegalStateException("The example web application failed to start", context.getUnavailableException());
        }
        return server;
    }

    /**
     * The port a started server listens on.
     * @param server
     * @return the port
     */
    public static int getPort(Server server)
    {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public static void main(String[] args) throws Exception
    {
        File webappDir = new File(args.length > 0 ? args[0] : "example/src/main/webapp");
        int port = Integer.getInteger("gatekeeper.example.port", PORT_DEFAULT).intValue();
        FederationStandIns.main(new String[0]);
        Server server = startGatekeeper(webappDir, port);
        System.out.println("Example web application behind the gatekeeper: http://127.0.0.1:" + getPort(server) + CONTEXT_PATH + "/");
        server.join();
    }
}
