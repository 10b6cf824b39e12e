/*
 * Holds one event: a type fixed at construction and a mutable parameter map that addParameter
 * fills.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.events.impl;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.alf.security.sso.server.gatekeeper.events.GatekeeperEvent;
import org.eclipse.alf.security.sso.server.gatekeeper.events.GatekeeperEventType;

public class GatekeeperEventImpl implements GatekeeperEvent
{
    private GatekeeperEventType eventType;
    /**
     * getEventParameters returns this map itself, so callers see later additions and can change
     * it.
     */
    private Map<String, Object> eventParameters = new HashMap<String, Object>();

    
    // prevent default instantiation
    private GatekeeperEventImpl()
    {
        
    }
    
    // our instantiation method that should be used
    public GatekeeperEventImpl(GatekeeperEventType eventType)
    {
        super();
        // The type may be null; the manager then passes null to each filter's isAllowed.
        this.eventType = eventType;
    }

    @Override
    public GatekeeperEventType getEventType()
    {
        return this.eventType;
    }

    @Override
    public Map<String, Object> getEventParameters()
    {
        return this.eventParameters;
    }
    
    /**
     * A repeated name replaces the earlier value, as with HashMap.put.
     */
    public void addParameter(String parameterName, Object paramterValue)
    {
        this.eventParameters.put(parameterName, paramterValue);
    }
}
