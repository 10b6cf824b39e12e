/*
 * Implements the event filter as a set of allowed type ids plus two flags, isAllAllowed and
 * isNoneAllowed, which isAllowed checks before the set. At most one flag is true at a time, and
 * each mutator sets both flags so the pair stays consistent.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.events.impl;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.alf.security.sso.server.gatekeeper.events.GatekeeperEventFilter;
import org.eclipse.alf.security.sso.server.gatekeeper.events.GatekeeperEventType;

/**
 * Has three states: all types allowed (initial, and after addAll), none allowed (after removeAll
 * or removing the last listed type), or only the listed types. Types are matched by their event
 * type id, so any instance of a listed type is allowed.
 */
public class GatekeeperEventFilterImpl implements GatekeeperEventFilter
{
    private boolean isAllAllowed = true;
    private boolean isNoneAllowed = false;
    private Set<Long> allowedEventTypes = new HashSet<Long>();

    /**
     * Sets the same values as the field initializers, so a new filter allows every type.
     */
    public GatekeeperEventFilterImpl()
    {
        isAllAllowed = true;
        isNoneAllowed = false;
        allowedEventTypes = new HashSet<Long>();
    }

    /* (non-Javadoc)
     * @see org.eclipse.alf.security.sso.server.gatekeeper.events.GatekeeperEventFilter#add(org.eclipse.alf.security.sso.server.gatekeeper.events.GatekeeperEventType)
     */
    @Override
    public void add(GatekeeperEventType eventType)
    {
        if(eventType == null) {
            return;
        }
        
        // Adding the first type leaves the allow-all state: after add(type 2) on a new filter,
        // only id 2 passes, not 1 or 3.
        this.isAllAllowed = false;
        this.isNoneAllowed = false;
        this.allowedEventTypes.add(eventType.getEventTypeId());      
    }

    /* (non-Javadoc)
     * @see org.eclipse.alf.security.sso.server.gatekeeper.events.GatekeeperEventFilter#addAll()
     */
    @Override
    public void addAll()
    {
        // Clearing the set means a later remove finds nothing to remove, and a later add starts a
        // fresh list.
        this.allowedEventTypes.clear();

        this.isAllAllowed = true;
        this.isNoneAllowed = false;
    }

    /* (non-Javadoc)
     * @see org.eclipse.alf.security.sso.server.gatekeeper.events.GatekeeperEventFilter#remove(org.eclipse.alf.security.sso.server.gatekeeper.events.GatekeeperEventType)
     */
    @Override
    public void remove(GatekeeperEventType eventType)
    {
        if(eventType == null) {
            return;
        }

        // Unlisted ids are ignored, so remove on an allow-all filter leaves it allowing all.
        if(!this.allowedEventTypes.contains(eventType.getEventTypeId())) {
            return;
        }
        
        this.allowedEventTypes.remove(eventType.getEventTypeId());
        // Removing the last listed id switches to the none-allowed state; for example, add(2) then
        // remove(2) blocks every type.
        if(this.allowedEventTypes.isEmpty()) {
            this.isAllAllowed = false;
            this.isNoneAllowed = true;
        } else {
            this.isAllAllowed = false;
            this.isNoneAllowed = false;
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.alf.security.sso.server.gatekeeper.events.GatekeeperEventFilter#removeAll()
     */
    @Override
    public void removeAll()
    {
        this.allowedEventTypes.clear();
        
        this.isAllAllowed = false;
        this.isNoneAllowed = true;
    }

    /* (non-Javadoc)
     * @see org.eclipse.alf.security.sso.server.gatekeeper.events.GatekeeperEventFilter#isAllowed(org.eclipse.alf.security.sso.server.gatekeeper.events.GatekeeperEventType)
     */
    @Override
    public boolean isAllowed(GatekeeperEventType type)
    {
        if(this.isAllAllowed) {
            return true;
        }
        
        if(this.isNoneAllowed){
            return false;
        }

        // A null type passes only in the allow-all state.
        if(type != null && this.allowedEventTypes.contains(type.getEventTypeId())) {
            return true;
        }
        
        return false;
        
    }

}
