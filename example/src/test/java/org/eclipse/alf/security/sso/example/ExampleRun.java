package org.eclipse.alf.security.sso.example;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;

import stubs.federation.FederationStandIns;

/**
 * The example as the tests run it: the stand-ins on free loopback ports, and Jetty on a free
 * loopback port with a copy of the example web application whose configuration points at those
 * ports and has the given parameters of the global core configuration set.
 */
class ExampleRun
{
    static final String CONFIG = "WEB-INF/alfssogatekeeper/conf/gatekeeper-services-config.xml";

    FederationStandIns standIns;
    Server server;
    Path webapp;
    /** http://127.0.0.1:port */
    String base;
    String federationServerURL;

    /**
     * @param parameters name, value, name, value ...: parameters of the GlobalCoreConfig
     */
    static ExampleRun start(String... parameters) throws Exception
    {
        return startEdited(new String[0], parameters);
    }

    /**
     * @param edits file (relative to the web application), text, replacement, ...: made in the copy first
     * @param parameters name, value, name, value ...: parameters of the GlobalCoreConfig
     */
    static ExampleRun startEdited(String[] edits, String... parameters) throws Exception
    {
        ExampleRun run = new ExampleRun();
        run.standIns = FederationStandIns.start(0, 0);
        run.webapp = Files.createTempDirectory("gatekeeper-example");
        copy(new File("src/main/webapp").toPath(), run.webapp);
        for (int i = 0; i + 2 < edits.length; i += 3)
        {
            Path file = run.webapp.resolve(edits[i]);
            String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            Files.write(file, text.replace(edits[i + 1], edits[i + 2]).getBytes(StandardCharsets.UTF_8));
        }
        Path config = run.webapp.resolve(CONFIG);
        String xml = new String(Files.readAllBytes(config), StandardCharsets.UTF_8)
                .replace("127.0.0.1:9081", "127.0.0.1:" + run.standIns.getFederationServerPort())
                .replace("127.0.0.1:9082", "127.0.0.1:" + run.standIns.getTokenServicePort());
        for (int i = 0; i + 1 < parameters.length; i += 2)
        {
            Matcher m = Pattern.compile("(<parameter name=\"" + parameters[i] + "\">)[^<]*(</parameter>)").matcher(xml);
            String value = Matcher.quoteReplacement(parameters[i + 1]);
            xml = m.find() ? m.replaceFirst("$1" + value + "$2")
                    : xml.replace("</GlobalCoreConfig>", "  <parameter name=\"" + parameters[i] + "\">" + parameters[i + 1]
                            + "</parameter>\n  </GlobalCoreConfig>");
        }
        Files.write(config, xml.getBytes(StandardCharsets.UTF_8));
        run.federationServerURL = "http://127.0.0.1:" + run.standIns.getFederationServerPort() + "/federation";
        try
        {
            run.server = GatekeeperExample.startGatekeeper(run.webapp.toFile(), 0);
        }
        catch (Exception e)
        {
            run.stop();
            throw e;
        }
        run.base = "http://127.0.0.1:" + GatekeeperExample.getPort(run.server);
        return run;
    }

    void stop() throws Exception
    {
        if (server != null)
        {
            server.stop();
        }
        standIns.stop();
        List<Path> paths;
        try (Stream<Path> s = Files.walk(webapp))
        {
            paths = s.collect(Collectors.toList());
        }
        Collections.reverse(paths);
        for (Path p : paths)
        {
            Files.delete(p);
        }
    }

    private static void copy(Path from, Path to) throws IOException
    {
        List<Path> paths;
        try (Stream<Path> s = Files.walk(from))
        {
            paths = s.collect(Collectors.toList());
        }
        for (Path p : paths)
        {
            Path target = to.resolve(from.relativize(p).toString());
            if (Files.isDirectory(p))
            {
                Files.createDirectories(target);
            }
            else
            {
                Files.copy(p, target);
            }
        }
    }

    /**
     * Asks for a protected page, follows the gatekeeper's redirect to the federation server, signs
     * in there with the given password and posts the sign-in result back, as a browser does.
     * @return the page the browser ends on
     */
    Browser.Page signIn(Browser browser, String path, String user, String password) throws IOException
    {
        Browser.Page login = browser.follow(browser.get(base + path));
        Map<String, String> credentials = new HashMap<String, String>();
        credentials.put("username", user);
        credentials.put("password", password);
        Browser.Page result = browser.submit(login, credentials);
        if (result.status != 200)
        {
            return result;
        }
        return browser.follow(browser.submit(result, null));
    }
}
