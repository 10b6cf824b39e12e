/*
 * Registers four recording listeners with GatekeeperEventManagerImpl: one without a filter, one
 * filtered to token cancellation, one with an emptied filter, and one that is removed again. It
 * then raises two events and a null, and compares the event type ids each listener recorded.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.events.impl;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.alf.security.sso.server.gatekeeper.events.GatekeeperEvent;
import org.eclipse.alf.security.sso.server.gatekeeper.events.GatekeeperEventListener;
import org.eclipse.alf.security.sso.server.gatekeeper.events.GatekeeperEvents;
import org.junit.Test;

public class GatekeeperEventManagerImplTest {

    /**
     * Records the type id of each event it receives, in arrival order, so the assertions can
     * compare the list's string form.
     */
    private static class RecordingListener implements GatekeeperEventListener {
        final List<Long> received = new ArrayList<Long>();
        private final String id;

        RecordingListener(String id) {
            this.id = id;
        }

        public String getListenerID() {
            return id;
        }

        public void eventRaised(GatekeeperEvent event) {
            received.add(event.getEventType().getEventTypeId());
        }
    }

    /**
     * Enablement status change event carrying its new-status parameter; the test expects its type
     * id to be 1.
     */
    private static GatekeeperEventImpl enablementChanged() {
        GatekeeperEventImpl ev = new GatekeeperEventImpl(new GatekeeperEvents.EvOnGatekeeperEnablementStatusChanged());
        ev.addParameter(GatekeeperEvents.EvOnGatekeeperEnablementStatusChanged.PROP_NEW_STATUS, Boolean.FALSE);
        return ev;
    }

    @Test
    public void deliversEachEventOnlyToListenersWhoseFilterAcceptsIt() {
        GatekeeperEventManagerImpl manager = new GatekeeperEventManagerImpl();
        RecordingListener all = new RecordingListener("all");
        RecordingListener tokens = new RecordingListener("tokens");
        RecordingListener none = new RecordingListener("none");
        RecordingListener removed = new RecordingListener("removed");

        manager.addListener(all);
        // the filter is set up with its own instance of the type, not the one the event carries
        GatekeeperEventFilterImpl tokenFilter = new GatekeeperEventFilterImpl();
        tokenFilter.add(new GatekeeperEvents.EvOnTokenCancelled());
        manager.addListener(tokens, tokenFilter);
        GatekeeperEventFilterImpl noneFilter = new GatekeeperEventFilterImpl();
        noneFilter.add(new GatekeeperEvents.EvOnNonSSOHttpParamsRender());
        // Adding and then removing an equal but separate instance leaves the filter empty, and the
        // test expects an empty filter to block every event rather than let all pass.
        noneFilter.remove(new GatekeeperEvents.EvOnNonSSOHttpParamsRender());
        manager.addListener(none, noneFilter);
        manager.addListener(removed);
        // A removed listener receives nothing raised afterwards.
        manager.removeListener(removed);

        manager.raiseEvent(enablementChanged());
        manager.raiseEvent(new GatekeeperEventImpl(new GatekeeperEvents.EvOnTokenCancelled()));
        // Raising null is expected neither to throw nor to reach any listener.
        manager.raiseEvent(null);

        // The unfiltered listener gets ids 1 and 2 in raise order; the token listener gets only 2,
        // matched by type equality rather than by instance.
        assertEquals("[1, 2]", all.received.toString());
        assertEquals("[2]", tokens.received.toString());
        assertEquals("[]", none.received.toString());
        assertEquals("[]", removed.received.toString());
    }
}
