package org.eclipse.alf.security.sso.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class RPURITest {

    private static final String PREFIX = "uri:org:eclipse:alf:sso:relyingparty:";

    @Test
    public void anonymousIsTheDefault() {
        assertEquals(PREFIX + "anonymous:anonymous:anonymous", RPURI.createRPURI().toString());
        assertEquals(RPURI.createRPURI().toString(), RPURI.getAnonymous());
    }

    @Test
    public void parsesAndFormatsThreeParts() throws SSOException {
        RPURI rpuri = new RPURI(PREFIX + "wiki:sales:node1");
        assertEquals("wiki", rpuri.getType());
        assertEquals("sales", rpuri.getRealm());
        assertEquals("node1", rpuri.getInstance());
        assertEquals(PREFIX + "wiki:sales:node1", rpuri.toString());
        assertEquals(rpuri, new RPURI("wiki", "sales", "node1"));
    }

    @Test
    public void rejectsBadInput() {
        String[] bad = { null, "", "urn:other:wiki:sales:node1", PREFIX + "wiki:sales", PREFIX + "wiki:sales:node1:x",
                PREFIX + "wiki::node1", PREFIX + "wiki:sa les:node1" };
        for (String s : bad) {
            try {
                new RPURI(s);
                fail("accepted " + s);
            } catch (SSOException expected) {
                // a String message always comes with a message object
                assertEquals(expected.getMessage(), expected.getMessageObject().getNative());
            }
        }
        try {
            new RPURI("wiki", "sales:x", "node1");
            fail("accepted a separator in a part");
        } catch (SSOException expected) {
        }
    }

    @Test
    public void createRPURIKeepsPatternsUnchecked() {
        assertEquals(PREFIX + ".*:.*:.*", RPURI.createRPURI(".*", ".*", ".*").toString());
    }
}
