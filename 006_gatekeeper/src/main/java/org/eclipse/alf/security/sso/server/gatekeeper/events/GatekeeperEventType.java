/*
 * Identifies an event type by a numeric id, used for matching.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.events;

public interface GatekeeperEventType
{
    long getEventTypeId();
}
