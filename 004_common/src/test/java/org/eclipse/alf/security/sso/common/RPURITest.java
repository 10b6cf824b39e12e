/*
 * Each bad input must make RPURI throw SSOException whose getMessage equals its message object's
 * native text.
 */
package org.eclipse.alf.security.sso.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class RPURITest {

    private static final String PREFIX = "uri:org:eclipse:alf:sso:relyingparty:";

    @Test
    public void rejectsBadInput() {
        // Covers null, empty, wrong prefix, too few and too many parts, an empty realm and white
        // space in a realm.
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
            // The three-part constructor checks parts too, refusing the colon in the realm.
            new RPURI("wiki", "sales:x", "node1");
            fail("accepted a separator in a part");
        } catch (SSOException expected) {
        }
    }
}
