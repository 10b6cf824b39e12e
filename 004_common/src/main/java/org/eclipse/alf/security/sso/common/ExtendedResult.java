package org.eclipse.alf.security.sso.common;

import java.util.Locale;

/**
 * Abstract base class for modelling identity messages
 *  
 */
public abstract class ExtendedResult
{
	/**
	 * Result code, which indicates success or failure
	 */
	private int code = 0;
	
	/**
	 * Message object, which encapsulates the means for identifying
	 * and localising a message returned by the operation.
	 */
	private Message message = null;

	

	/**
	 * Bean constructor 
	 */
	public ExtendedResult()
	{
	}
	
	/**
	 * Creates a result with the given code and a message built from the
	 * message id, native message and message parameters
	 */
	public ExtendedResult(int code, String msgId, String nativeMessage, Object[] args)
	{
		// The meaning of the code is decided by each subclass's isSuccess().
		this.code = code;
		this.message = new Message(msgId, nativeMessage, args);
	}
	
	/**
	 * Creates a result with the given code and message object
	 */
	public ExtendedResult(int code, Message message)
	{
		this.code = code;
		this.message = message;
	}
	
	/**
	 * Used to check whether the operation is considered a success or failure
	 */
	public abstract boolean isSuccess();
	
	/**
	 * Gets the integer <code>resultCode</code> that indicates whether the
	 * operation was successful.
	 * 
	 * @return whether the operation was successful or not
	 */
	public int getCode()
	{
		return code;
	}

	/**
	 * Sets the integer <code>result_code</code> that the operation was
	 * assigned upon completion, which indicates whether the operation
	 * was successful.
	 * 
	 * @param resultCode code to set on the current <code>Result</code> object
	 */
	public void setCode(int resultCode)
	{
		this.code = resultCode;
	}

	/**
	 * Gets the string with the message returned by this result object.
	 * 
	 * @return
	 */
	public String getMessage()
	{
		// Returns the native text and skips localization. Returns null when no message object is
		// set.
		String ret_msg = null;
		if (this.message != null)
		{
			ret_msg = this.message.getNative();
		}
		return ret_msg;
	}

	/**
	 * Gets the name of the resource bundle or file to get localized text from
	 * 
	 * @return
	 */
	public abstract String getResourceBundle();

	/**
	 * Returns a localized message, using the default locale
	 * 
	 * @return
	 */
	public String getLocalizedMessage()
	{
		String ret_msg = null;
		if (this.message != null)
		{
			AbstractMessageBuilder mbuilder = this.message.getMessageBuilder();
			// Without a builder attached to the message, one is built from this result's resource
			// bundle and the default locale. Otherwise the message's own builder is used.
			if (mbuilder == null)
			{
				mbuilder = new MessageBuilder(getResourceBundle(), Locale.getDefault());
				ret_msg = message.getLocalized(mbuilder);
			}
			else
			{
				ret_msg = message.getLocalized(Locale.getDefault());
			}
		}
		return ret_msg;
	}

	/**
	 * Gets the state of the localized message returned on completion of the operation.
	 * 
	 * @param locale The locale to localize the message to
	 * @return 
	 */
	public String getLocalizedMessage(Locale locale)
	{
		String ret_msg = null;
		if (this.message != null)
		{
			AbstractMessageBuilder mbuilder = this.message.getMessageBuilder();
			// Same choice as above, using the requested locale instead of the default.
			if (mbuilder == null)
			{
				mbuilder = new MessageBuilder(getResourceBundle(), locale);
				ret_msg = message.getLocalized(mbuilder);
			}
			else
			{
				ret_msg = message.getLocalized(locale);
			}
		}
		return ret_msg;
	}

	/**
	 * Gets the state of the localized message returned on completion of the operation.
	 * 
	 * @param resourceBundleName
	 * @param locale The locale to localize the message to
	 * @return the localized string message 
	 */
	public String getLocalizedMessage(String resourceBundleName, Locale locale)
	{
		String ret_msg = null;
		if (this.message != null)
		{
			// Always uses the given bundle and ignores any builder already attached to the
			// message.
			MessageBuilder mbuilder = new MessageBuilder(resourceBundleName, locale);
			ret_msg = message.getLocalized(mbuilder);
		}
		return ret_msg;
	}

	/**
	 * Sets the message returned on completion of the operation
	 * 
	 * @param message_ message object
	 */
	public void setMessage(Message message_)
	{
		this.message = message_;
	}
	
	/**
	 * Gets the message object that was returned with the result
	 *
	 * @return the message object, with parameters and context information for creating, localizing
	 * and printing the message
	 */
	public Message getMessageObject()
	{
		return this.message;	
	}
	
	/**
	 * Gets the message object that was returned with the result, and localized it
	 * 
	 * @param locale
	 * @return
	 */
	public Message getMessageObject(Locale locale)
	{
		Message ret_msg = null;
		if (this.message != null)
		{
			// Works on a clone, so the stored message keeps its own builder and locale.
			ret_msg = this.message.clone();
			// Re-localize the message to the requested locale
			AbstractMessageBuilder mb = new MessageBuilder(this.getResourceBundle(), locale);
			ret_msg.setMessageBuilder(mb);
		}
		return ret_msg;
	}
	
	/**
	 * Sets the parameters to substitute into the message template to which this 
	 * message id refers
	 * 
	 * @param messageParams message parameters to substitute into the localized message
	 */
	public void setMessageParams(Object[] messageParams)
	{	
		// Does nothing when no message is set; the parameters are not kept for later use.
		if (this.message != null)
		{
			this.message.setArgs(messageParams);
		}
	}
	
	public String toString()
	{
		// Returns null when no message object is set.
		return this.getMessage();
	}
	
}
