/*
 * Decides which event types pass; add and remove edit the allowed set.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.events;

public interface GatekeeperEventFilter
{
    void add(GatekeeperEventType type);
    void addAll();
    
    void remove(GatekeeperEventType type);
    void removeAll();
    
    boolean isAllowed(GatekeeperEventType type);
}
