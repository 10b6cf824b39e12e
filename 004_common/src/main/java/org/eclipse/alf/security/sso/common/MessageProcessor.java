package org.eclipse.alf.security.sso.common;

import java.util.Locale;

/**
 * Defines an object that operates on a message before returning a message
 * from a message builder object.
 * 
 */
public interface MessageProcessor extends Cloneable {
    /**
     * Processes a message, transforms it according to derived class.  This process
     * step is called after a message has been placed into the specified locale
     * (this may have already been done by a resource bundle before this method
     * is called) and before object substitution has been done.
     * 
     * @param locale Locale associated with message to determine if we need to
     *        process this message or not.
     * @param message Message to be processed.
     * @return processed message.
     */
    public String processMessage(Locale locale, String message);
    
    /**
     * Method to be implemented by derived classes that creates a copy
     * of a message processor.
     * 
     * @return Copy of derived objection created by using clone().
     */
    public MessageProcessor clone();
}
