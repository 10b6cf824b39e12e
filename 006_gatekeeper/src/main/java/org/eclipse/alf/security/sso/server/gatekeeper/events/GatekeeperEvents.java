/*
 * Groups the known event types as nested classes, each returning a fixed id of 1, 2 or 3. Filters
 * compare only these ids, so every instance of one class matches every other instance of it.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.events;

public class GatekeeperEvents
{
    public static class EvOnGatekeeperEnablementStatusChanged implements GatekeeperEventType
    {
        /**
         * Names the event parameter key for the new status.
         */
        public static final String PROP_NEW_STATUS = "Status";
        public static final long EVENT_TYPE_ID = 1L;
        
        @Override
        public long getEventTypeId()
        {
            return EVENT_TYPE_ID;
        }
    }
    
    public static class EvOnTokenCancelled implements GatekeeperEventType
    {
        public static final long EVENT_TYPE_ID = 2L;
        
        @Override
        public long getEventTypeId()
        {
            return EVENT_TYPE_ID;
        }
    }

    public static class EvOnNonSSOHttpParamsRender implements GatekeeperEventType
    {
        public static final long EVENT_TYPE_ID = 3L;

        @Override
        public long getEventTypeId()
        {
            return EVENT_TYPE_ID;
        }
    }
}
