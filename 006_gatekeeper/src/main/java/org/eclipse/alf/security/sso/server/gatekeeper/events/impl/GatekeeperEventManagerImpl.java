/*
 * Keeps registered listeners, each paired with its filter, and on raiseEvent calls eventRaised for
 * each listener whose filter allows the event's type. All access to the map happens while holding
 * the map's own lock. The callbacks, however, run on the raising thread outside that lock, against
 * a copy taken at the start.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.events.impl;

import java.util.HashMap;

import org.eclipse.alf.security.sso.server.gatekeeper.events.GatekeeperEvent;
import org.eclipse.alf.security.sso.server.gatekeeper.events.GatekeeperEventFilter;
import org.eclipse.alf.security.sso.server.gatekeeper.events.GatekeeperEventListener;
import org.eclipse.alf.security.sso.server.gatekeeper.events.GatekeeperEventManager;

public class GatekeeperEventManagerImpl implements GatekeeperEventManager
{
    /**
     * A listener is a HashMap key, so registering it again replaces its filter rather than adding
     * a second entry; equality follows the listener's equals and hashCode.
     */
    private HashMap<GatekeeperEventListener, GatekeeperEventFilter> listeners = new HashMap<GatekeeperEventListener, GatekeeperEventFilter>();
    

    @Override
    public void raiseEvent(GatekeeperEvent ev)
    {
        if(ev == null) {
            return;
        }
        
        // The listeners are copied under a short lock, so that
        // listeners can be added or removed while the
        // notifications below are running.
        
        HashMap<GatekeeperEventListener, GatekeeperEventFilter> localListeners = null;       
        synchronized (this.listeners) {
            // With no listeners the method returns before building a copy.
            if(this.listeners.size() == 0) {
                return;
            }
            
            localListeners = new HashMap<GatekeeperEventListener, GatekeeperEventFilter>();
            for(GatekeeperEventListener l : this.listeners.keySet()) {
                localListeners.put(l, this.listeners.get(l));
            }
        }         
        
        // notify all involved listeners
        // 
        // hint: If there is a problem of take too much time in the 
        //       "eventRaised(...)"-callback, we can create a thread for 
        //       it here...   
        for(GatekeeperEventListener l : localListeners.keySet()) {
            // Each stored filter is non-null because both addListener methods substitute an
            // allow-all filter for null.
            GatekeeperEventFilter f = localListeners.get(l);
            // An exception thrown by a listener ends the loop, so the remaining listeners are not
            // notified.
            if(f.isAllowed(ev.getEventType())) {
                l.eventRaised(ev);
            }
        } 
    }

    @Override
    public void addListener(GatekeeperEventListener listener)
    {
        if(listener == null) {
            return;
        }
        
        synchronized (this.listeners) {
            // Same as addListener with a null filter: a new filter open to all types.
            GatekeeperEventFilter f = new GatekeeperEventFilterImpl();
            f.addAll();
            this.listeners.put(listener, f);
        }              
    }

    @Override
    public void addListener(GatekeeperEventListener listener, GatekeeperEventFilter filter)
    {
        if(listener == null) {
            return;
        }

        synchronized (this.listeners) {
            GatekeeperEventFilter f = filter;
            if(f == null) {
                // no filter given: allow all events
                f = new GatekeeperEventFilterImpl();
                f.addAll();
            }
            this.listeners.put(listener, f);
        }              
    }

    @Override
    public void removeListener(GatekeeperEventListener listener)
    {
        if(listener == null) {
            return;
        }
        
        synchronized (this.listeners) {
            // do not remove unknown listeners...
            if(!this.listeners.keySet().contains(listener)) {
                return;
            }
            
            this.listeners.remove(listener);
        }
    }

    @Override
    public void removeAllListeners()
    {
        synchronized (this.listeners) {
            this.listeners.clear();
        }
    }
}
