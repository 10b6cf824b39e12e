package org.eclipse.alf.security.sso.common;

import java.util.Locale;

/**
 * Abstract interface for encapsulating the requirements for a message builder.
 * 
 *
 */
public interface AbstractMessageBuilder extends Cloneable
{
	/**
	 * Returns the locale that the messages from this builder should be localized to
	 * @return
	 */
	Locale getLocale();
	
	/**
	 * Returns the name of the resource bundle containing the localized messages
	 * 
	 * @return Resource bundle file name
	 */
	String getResourceBundle();
	
	/**
	 * Returns the message processor to be used to process the message.
	 * 
	 * @return The message processor
	 */
	MessageProcessor getMessageProcessor();

 
	/**
	 * Returns the localized message for the identifier specified and {@link java.util.Locale
	 * locale} set on the message builder. If the id could not be resolved to a 
	 * localized message, it returns the native message specified in the {@link Message
	 * message object}, or if there's no native message set, 
	 * returns the message id.
	 * 
	 * @param id
	 * @return
	 */
	String getMessage(String id);
		
	/**
	 * Returns the localized message for the identifier specified and {@link java.util.Locale
	 * locale} set on the message builder. If the id could not be resolved to a 
	 * localized message, it returns the native message parameter, or if there's no native message set, 
	 * returns the message id.
	 * 
	 * @param id The message id
	 * @param native_message Native language message 
	 * @return
	 */
	String getMessage(String id, String native_message);

	/**
	 * Returns the localized message for the identifier specified and {@link java.util.Locale
	 * locale} set on the message builder, and resolves the message into its constituent
	 * parts using the message parameters specified. If the id could not be resolved to a
	 * localized message, it returns the native message parameter, or if there's no native message set,
	 * returns the message id.
	 * 
	 * @param id The message id
	 * @param msg_params Parameters to be substituted into the localized message
	 * @return
	 */
	String getMessage(String id, Object[] msg_params);
	
	/**
	 * Returns the localized message for the identifier specified and {@link java.util.Locale
	 * locale} set on the message builder, and resolves the message into its constituent
	 * parts using the message parameters specified. If the id could not be resolved to a 
	 * localized message, it returns the native message parameter, or if there's no native message set, 
	 * returns the message id.
	 * 
	 * @param id The message id
	 * @param native_message Native language message 
	 * @param msg_params Parameters to be substituted into the localized message
	 * @return
	 */
	String getMessage(String id, String native_message, Object[] msg_params);


	/**
	 * Clones the message builder
	 * 
	 * @return
	 */
	AbstractMessageBuilder clone();

 
 }
