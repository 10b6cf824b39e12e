package org.eclipse.alf.security.sso.server.gatekeeper.filterloader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GatekeeperFilterLoaderHelperTest {

    @Test
    public void normalizePathKeepsRegistryKeysStable() {
        assertEquals("/srv/app/WEB-INF/", GatekeeperFilterLoaderHelper.normalizePath("/srv/app///WEB-INF\\" + "/"));
        assertEquals("/", GatekeeperFilterLoaderHelper.normalizePath("" + "/"));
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

    @Test
    public void b64EncodeUsesUtf8WithoutLineBreaks() {
        StringBuilder sb = new StringBuilder("\u00e9");
        for (int i = 0; i < 100; i++) {
            sb.append('x');
        }
        String encoded = GatekeeperFilterLoaderHelper.B64Encode(sb.toString());
        assertEquals("w6l4", encoded.substring(0, 4));
        assertEquals(-1, encoded.indexOf('\n'));
    }
}
