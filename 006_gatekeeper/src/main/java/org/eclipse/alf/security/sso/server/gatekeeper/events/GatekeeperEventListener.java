package org.eclipse.alf.security.sso.server.gatekeeper.events;

/**
 * A manager calls eventRaised for every raised event whose type the listener's filter allows.
 */
public interface GatekeeperEventListener
{
    String getListenerID();
    
    /** Whenever an event is raised, this method is called.
     * Leave this callback method as fast as possible. If your responding code
     * takes a long time, you should consider starting your own thread. 
     * 
     * @param event The gatekeeper event.
     */
    void eventRaised(GatekeeperEvent event);    
}
