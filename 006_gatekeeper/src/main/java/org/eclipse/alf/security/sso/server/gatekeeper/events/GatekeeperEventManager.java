package org.eclipse.alf.security.sso.server.gatekeeper.events;

/**
 * Keeps listeners, each paired with a filter, and hands raised events to those whose filter allows
 * the event type.
 */
public interface GatekeeperEventManager
{
    /** Raises a new event to all registered listeners.
     * 
     * @param ev the event to raise.
     */
    void raiseEvent(GatekeeperEvent ev);
    
    void addListener(GatekeeperEventListener listener);
    void addListener(GatekeeperEventListener listener, GatekeeperEventFilter filter);
    void removeListener(GatekeeperEventListener listener);
    void removeAllListeners();
}
