/*
 * Pairs an event's type with its named parameter values.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.events;

import java.util.Map;

public interface GatekeeperEvent
{
    GatekeeperEventType getEventType();
    Map<String, Object> getEventParameters();
}
