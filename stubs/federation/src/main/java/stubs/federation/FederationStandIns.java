// Stand-in, not project code: starts the stand-ins for the federation server and the security token service.
package stubs.federation;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Starts the stand-ins for the two sign-in services the gatekeeper works with, which are not
 * rebuilt here: the WS-Federation passive federation server (FederationServerStandIn, at
 * http://127.0.0.1:PORT1/federation) and the WS-Trust security token service
 * (TokenServiceStandIn, at http://127.0.0.1:PORT2/TokenService/services/Trust). Both listen on
 * 127.0.0.1 only and share one TokenIssuer (user table and signing key). Ports come from the
 * first and second argument, 9081 and 9082 by default; Ctrl+C stops them. Tests start them with
 * start(port1, port2), where 0 picks a free port, and end them with stop().
 */
public class FederationStandIns {

    private final HttpServer federationServer;
    private final HttpServer tokenService;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private FederationStandIns(int federationServerPort, int tokenServicePort) throws Exception {
        TokenIssuer issuer = new TokenIssuer();
        federationServer = listen(federationServerPort, FederationServerStandIn.PATH, new FederationServerStandIn(issuer));
        try {
            tokenService = listen(tokenServicePort, TokenServiceStandIn.PATH, new TokenServiceStandIn(issuer));
        } catch (IOException e) {
            federationServer.stop(0);
            executor.shutdown();
            throw e;
        }
    }

    public static FederationStandIns start(int federationServerPort, int tokenServicePort) throws Exception {
        return new FederationStandIns(federationServerPort, tokenServicePort);
    }

    private HttpServer listen(int port, String path, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(path, handler);
        server.setExecutor(executor);
        server.start();
        return server;
    }

    public int getFederationServerPort() {
        return federationServer.getAddress().getPort();
    }

    public int getTokenServicePort() {
        return tokenService.getAddress().getPort();
    }

    public void stop() {
        federationServer.stop(0);
        tokenService.stop(0);
        executor.shutdown();
    }

    public static void main(String[] args) throws Exception {
        FederationStandIns standIns = start(args.length > 0 ? Integer.parseInt(args[0]) : 9081,
                args.length > 1 ? Integer.parseInt(args[1]) : 9082);
        System.out.println("Federation server stand-in listening on http://127.0.0.1:"
                + standIns.getFederationServerPort() + FederationServerStandIn.PATH);
        System.out.println("Security token service stand-in listening on http://127.0.0.1:"
                + standIns.getTokenServicePort() + TokenServiceStandIn.PATH);
    }
}
