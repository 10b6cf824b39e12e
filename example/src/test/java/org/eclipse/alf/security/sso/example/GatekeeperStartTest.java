/*
 * Starts the example application with the gatekeeper switched off by a system property. It checks
 * through the loader registry that the filter is still loaded but reports itself disabled, then
 * fetches a page to see that no user is set and no gatekeeper attributes appear.
 */
package org.eclipse.alf.security.sso.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.eclipse.alf.security.sso.server.gatekeeper.filterloader.GatekeeperFilterLoader;
import org.eclipse.alf.security.sso.server.gatekeeper.filterloader.GatekeeperFilterLoaderRegistry;
import org.junit.Test;

/**
 * Jetty starts the filter loader, which loads the gatekeeper and its configuration; with
 * gatekeeper.enabled=false every request passes through untouched.
 */
public class GatekeeperStartTest
{
    @Test
    public void disabledGatekeeperIsLoadedAndLetsEveryRequestThrough() throws Exception
    {
        System.setProperty("gatekeeper.enabled", "false");
        ExampleRun run = null;
        try
        {
            run = ExampleRun.start();
            // The registry is looked up with the webapp directory's canonical path plus a trailing
            // slash.
            GatekeeperFilterLoader loader = GatekeeperFilterLoaderRegistry.getInstance()
                    .get(run.webapp.toFile().getCanonicalPath() + "/");
            assertNotNull(loader);
            assertNotNull(loader.getGatekeeperFilter());
            assertFalse(loader.isGatekeeperEnabled());

            Browser.Page page = new Browser().get(run.base + "/example/page");
            assertEquals(200, page.status);
            assertEquals("null", page.line("remoteUser"));
            assertFalse(page.body, page.body.contains("alfsso.gatekeeper."));
        }
        finally
        {
            // Cleared before stopping, and even when an assertion failed, so the property does not
            // reach later tests in the same JVM.
            System.clearProperty("gatekeeper.enabled");
            if (run != null)
            {
                run.stop();
            }
        }
    }
}
