package org.eclipse.alf.security.sso.server.gatekeeper.filterloader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GatekeeperFilterLoaderHelperTest {

    @Test
    public void normalizePathKeepsRegistryKeysStable() {
        GatekeeperFilterLoaderRegistry registry = GatekeeperFilterLoaderRegistry.getInstance();
        GatekeeperFilterLoader loader = new GatekeeperFilterLoader();
        registry.put("C:\\apps\\\\wiki\\", loader);
        assertEquals(loader, registry.get("C:/apps/wiki/"));
    }

    @Test
    public void expandSystemPropertiesReplacesSetPropertiesOnly() {
        System.setProperty("gkhelpertest.root", "/opt/gk");
        try {
            assertEquals("/opt/gk/lib:${gkhelpertest.unset}/x",
                    GatekeeperFilterLoaderHelper.expandSystemProperties("${gkhelpertest.root}/lib:${gkhelpertest.unset}/x"));
            assertEquals("a${gkhelpertest.root", GatekeeperFilterLoaderHelper.expandSystemProperties("a${gkhelpertest.root"));
        } finally {
            System.clearProperty("gkhelpertest.root");
        }
    }
}
