package org.eclipse.alf.security.sso.common;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.util.StringHelper;

/**
 * Provides basic localization services.
 *
 */
public class MessageBuilder implements AbstractMessageBuilder {
    private static final Logger log = Logger.getLogger(MessageBuilder.class);

    /**
     * Only the three-argument constructor can leave this null. getLocalizedMessage then reads the
     * JVM default at lookup time, while the other constructors capture the default when the
     * builder is created.
     */
    private Locale locale = null;
    private String resourceBundle = null;
    private MessageProcessor messageProcessor = null;
    /**
     * Captured from the creating thread, so a builder used on another thread still searches the
     * creator's class loader.
     */
    private ClassLoader resourceClassLoader = null;
    
    /**
     * Default constructor is hidden so that a resource bundle and optional locale must be
     * specified before this object is used to retrieve messages.
     */
    private MessageBuilder() {
    }
    
    /**
     * Constructor which allows a "cloned" MessageBuilder to be created, but with the specified locale.  This
     * is typically used internally.
     * 
     * @param other MessageBuilder object used to clone all basic parameters except for locale, which is needed
     *        in other use cases.
     */
    public MessageBuilder(MessageBuilder other, Locale locale) {
        if (locale != null) {
            this.locale = locale;
        } else {
            this.locale = Locale.getDefault();
        }
        this.resourceBundle = other.resourceBundle;
        if (other.messageProcessor != null) {
            // The processor is cloned so the two builders can change it independently; the bundle
            // name and class loader are shared.
            this.messageProcessor = other.messageProcessor.clone();
        }
        this.resourceClassLoader = other.resourceClassLoader;
    }
    
    /**
     * Specifies a resource bundle to be searched for localized messages, using the
     * specified locale.  If the locale is null, the default locale is used.
     * 
     * @param resourceBundle Messages are searched in this resource bundle.
     * @param locale (optional) Locale to use.  If null, default locale is used.
     */
    public MessageBuilder(String resourceBundle, Locale locale) {
        if (locale != null) {
            this.locale = locale;
        } else {
            this.locale = Locale.getDefault();
        }
        this.resourceBundle = resourceBundle;
        this.resourceClassLoader = Thread.currentThread().getContextClassLoader();
        
    }
    
    /**
     * Specifies a resource bundle to be searched for localized messages, using the
     * default locale which is retrieved from Locale.getDefault().  This default
     * locale is based on the current JVM settings, which in turn are either configured 
     * explicitly by the user or set by the Operating System.
     * 
     * @param resourceBundle Messages are searched in this resource bundle.
     */
    public MessageBuilder(String resourceBundle) {
        this.locale = Locale.getDefault();
        this.resourceBundle = resourceBundle;
        this.resourceClassLoader = Thread.currentThread().getContextClassLoader();
    }

    /**
     * Specifies a resource bundle to be searched for localized messages, using the
     * specified locale.
     * 
     * @param resourceBundle Messages are searched in this resource bundle.
     * @param locale Locale to use.
     * @param messageProcessor Optional message processor to provide additional operations
     *        on a message after it has been retrieved from the localized resource bundle.
     */
    public MessageBuilder(String resourceBundle, Locale locale, MessageProcessor messageProcessor) {
        // The locale is stored as given, null included.
        this.locale = locale;
        this.resourceBundle = resourceBundle;
        this.messageProcessor = messageProcessor;
        this.resourceClassLoader = Thread.currentThread().getContextClassLoader();
    }

    /**
     * Copy constructor.
     * 
     * @param other MessageBuilder object to copy.
     */
    public MessageBuilder(MessageBuilder other) {
        this.locale = other.locale;
        this.resourceBundle = other.resourceBundle;
        if (other.messageProcessor != null) {
            this.messageProcessor = other.messageProcessor.clone();
        }
        this.resourceClassLoader = other.resourceClassLoader;
    }
    
    /**
     * Get the locale used to identify the language-specific resource
     * bundle used when fetching localized messages.
     * 
     * @return Locale Java locale object.
     */
    public Locale getLocale() {
        return locale;
    }
    
    /**
     * Gets the resource bundle that contains localized messages.  A resource
     * bundle is typically a properties file with message names and message
     * values.  Usually the properties file can be specified to provide
     * messages specific to a language.
     * 
     * @return String representing a resource bundle to search when fetching
     *         localized messages.
     */
    public String getResourceBundle() {
        return resourceBundle;
    }
    
    /**
     * Sets the message processor to operate on a message before returning the
     * message from a call to getMessage(). Message processing occurs after a
     * message has been located within the resource bundle, but before message 
     * substitutions are done.
     * 
     * @param messageProcessor Message processor for this object.
     */
    public void setMessageProcessor(MessageProcessor messageProcessor) {
        this.messageProcessor = messageProcessor;
    }

    /**
     * Gets the message processor that operates on a message before
     * returning the message from a call to getMessage(). Message processing
     * occurs after a message has been located within the resource bundle,
     * but before message substitutions are done.
     * 
     * @return Message processor that operates on a message before
     *         returning the message.
     */
    public MessageProcessor getMessageProcessor() {
        return messageProcessor;
    }

    /**
     * Looks up a localized message in the resource bundle, using the message
     * id stored in the specified holder as the key.
     * <p>
     * This method returns false to indicate a failure when the localized
     * message could not be found, and provides a detailed error message via
     * parameter messageHolder.  Upon return, the messageHolder parameter
     * will have the object set either to the localized message or to
     * a detailed error message.
     * 
     * @param messageHolder Holder object containing the message id on input,
     *                      and the localized message or an error message
     *                      on return.
     * @return TRUE if localized message was successfully found, FALSE otherwise.
     */
    private boolean getLocalizedMessage(ObjectHolder<String> messageHolder) {
        String message = null;
        String msgId = messageHolder.get();
        // Each failure below stores a readable error in the holder instead of throwing, and
        // getMessage may return that text to the caller.
        if (StringHelper.isBlank(msgId)) {
            message = "Failed to retrieve localized message: msgId is empty or null";
            log.error(message);
            messageHolder.set(message);
            return false;
        }
    
        Locale locale = Locale.getDefault();
        if (this.locale != null) {
            // Override default locale with this object's locale
            locale = this.locale;
        } else {
            if (log.isTraceEnabled()) {
                log.trace("Locale not set, using default: " + locale.toString());
            }
        }

        if (StringHelper.isBlank(resourceBundle)) {
            message = "Failed to retrieve localized message: " +
                               "resource bundle is null or empty";
            log.error(message);
            messageHolder.set(message);
            return false;
        }
    
        try {
            ResourceBundle rb = null;
            // With a null class loader, the plain getBundle lookup uses the caller's class loader.
            if (resourceClassLoader != null) {
                rb = ResourceBundle.getBundle(resourceBundle, locale, resourceClassLoader);
            } else {
                rb = ResourceBundle.getBundle(resourceBundle, locale);
            }
            if (rb != null) {
                // getObject throws MissingResourceException for an unknown key, so a missing id
                // ends up in the catch below.
                message = (String) rb.getObject(msgId);
                if (message == null) {
                    //  Couldn't find the message, return an error message
                    message = "Failed to retrieve localized message for id \"" + msgId + "\" " +
                              "from bundle \"" + resourceBundle + "\": Message not found";
                    log.error(message);
                    messageHolder.set(message);
                    return false;
                } else if (this.messageProcessor != null) {
                    // Runs on the bundle text with the locale actually used for the lookup, before
                    // getMessage applies MessageFormat.
                    message = this.messageProcessor.processMessage(locale, message);
                }
                messageHolder.set(message); // Got a localized message!
                return true;
            }
            
            //  Handle a null resource bundle the same way as a missing one.
            message = "Failed to retrieve localized message for id \"" + msgId + "\" " +
                      "from bundle \"" + resourceBundle + "\": Missing resource bundle";
            log.error(message);
            messageHolder.set(message);
            return false;
        } catch (MissingResourceException e) {
            message = "Failed to retrieve localized message for id \"" + msgId + "\" " +
                      "from bundle \"" + resourceBundle + "\": Missing resource bundle";
            log.error(message, e);
            messageHolder.set(message);
            return false;
        }
    }

    /**
     * Get a message based on the message id which is looked up in the
     * localized resource bundle. Do not use this method if your message has
     * substitution variables that need to be substituted, as no substitution
     * is done.
     * 
     * @param msgId String representing a unique id of a message which is
     *              used to search in the localized resource bundle for a
     *              localized message.
     * @return String representing the localized message, or an error
     *         message if it could not be found.
     */
    public String getMessage(String msgId) {
        // With no fallback, a failed lookup returns the error text rather than null.
        return getMessage(msgId, null, null);
    }    

    /**
     * Get a message based on the message id which is looked up in the
     * localized resource bundle. Do not use this method if your message has
     * substitution variables that need to be substituted, as no substitution
     * is done.
     * 
     * @param msgId String representing a unique id of a message which is
     *              used to search in the localized resource bundle for a
     *              localized message.
     * @param ifNotFoundMessage String representing a message to output
     *        if the specified message id is not found in the resource
     *        bundle.
     * @return String representing the localized message, or the
     *         ifNotFoundMessage if it could not be found.
     */
    public String getMessage(String msgId, String ifNotFoundMessage) {
        return getMessage(msgId, ifNotFoundMessage, null);
    }

    /**
     * Get a formatted message based on the message id which is looked up in the
     * localized resource bundle using the specified message arguments.
     * 
     * @param msgId String representing a unique id of a message which is
     *              used to search in the localized resource bundle for a
     *              localized message.
     * @param params (optional) Array of object arguments used to format
     *               and substitute variables within the message.  The
     *               default toString() is called for each object and
     *               the result is used to substitute into the message
     *               at the appropriate location.  Each Object's toString()
     *               method must return an appropriate String for 
     *               substitution into a message.
     * @return String representing the formatted message, where missing
     *         variables were replaced by the appropriate Object class values.
     */
    public String getMessage(String msgId, Object[] params) {
        return getMessage(msgId, null, params);
    }    
    
    /**
     * Get a formatted message for the message id, falling back to the
     * ifNotFoundMessage (or the error message) when it cannot be found.
     * The result is trimmed.
     */
    public String getMessage(String msgId, String ifNotFoundMessage, Object[] params) {
        ObjectHolder<String> messageHolder = new ObjectHolder<String>(msgId);
        boolean rc = getLocalizedMessage(messageHolder);
        String message = messageHolder.get();
        // On failure, ifNotFoundMessage is used if given, otherwise the error text from the
        // lookup. A failed lookup never returns null.
        if (rc == false) {
            if (ifNotFoundMessage != null) {
                // Null or empty params skip MessageFormat, so quotes and braces come back
                // literally. With params, "Hello {0}" and {"abc"} gives "Hello abc".
                if ((params == null) || (params.length == 0)) {
                    return ifNotFoundMessage != null ? ifNotFoundMessage.trim() : null;
                } else {
                    String formattedMessage = MessageFormat.format(ifNotFoundMessage, params);
                    return formattedMessage != null ? formattedMessage.trim() : null;
                }
            } else {
                return message != null ? message.trim() : null;
            }
        } else {
            if ((params == null) || (params.length == 0)) {
                return message != null ? message.trim() : null;
            } else {
                String formattedMessage = MessageFormat.format(message, params);
                return formattedMessage != null ? formattedMessage.trim() : null;
            }
        }
    }
    
    /**
     * Sets the class loader used by this MessageBuilder to
     * find the resource bundle.  If null, the default lookup
     * of ResourceBundle is used.
     *
     * @param resourceClassLoader ClassLoader object used to
     *        help find this object's resource bundle.
     */
    public void setResourceClassLoader(ClassLoader resourceClassLoader) {
        this.resourceClassLoader = resourceClassLoader;
    }

    /**
     * Gets the class loader used by this MessageBuilder to
     * find the resource bundle.
     *
     * @return ClassLoader object used to load this object's
     *         resource bundle.
     */
    public ClassLoader getResourceClassLoader() {
        return resourceClassLoader;
    }    

    /**
     * Clone method returns a new MessageBuilder object with the
     * same resource bundle and locale as this one.
     * 
     * @return Copy of objection created by using clone().
     */
    @Override
    public MessageBuilder clone() {
        // Only the bundle name and locale carry over. The message processor is dropped and the
        // class loader is taken from the current thread, unlike the copy constructor.
        return new MessageBuilder(getResourceBundle(), getLocale());
    }
}
