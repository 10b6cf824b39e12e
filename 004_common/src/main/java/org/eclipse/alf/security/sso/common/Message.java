package org.eclipse.alf.security.sso.common;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Message object that supports localizing messages through a
 * message builder.  Formatted messages, that use java MessageFormat
 * syntax, are also supported.
 *
 */
public class Message implements Cloneable {
    /**
     * When null, each getLocalized variant without an explicit builder falls back to the native
     * text. getNative(Object[]) still consults this builder's message processor when one is set.
     */
    private AbstractMessageBuilder messageBuilder = null;
    
    /**
     * Key handed to the builder; the native paths never read it.
     */
    private String msgId = null;
    /**
     * Serves both as the MessageFormat pattern and as the builder's fallback when the id cannot be
     * resolved.
     */
    private String nativeMessage = null;
    /**
     * Kept by reference: later changes to the caller's array show up in formatted output, and
     * clone() shares the same array.
     */
    private Object[] args = null;

    /** 
     * Hidden default constructor to prevent use of empty constructor.
     */
    private Message() {
    }

    /**
     * Constructor which stores a native (i.e. non-localized) message
     * that will be used by this object.  If a message builder is
     * not specified, then native message is used as is.  If a message
     * builder is specified during getNative() and getLocalized() calls,
     * then it is assumed that the message builder will be able to
     * get a localized message for the specified native message.
     * 
     * @param nativeMessage Native (i.e. non-localized) message object.
     */
    public Message(String nativeMessage) {
        this.nativeMessage = nativeMessage;
    }

    /**
     * Constructor which stores a native (i.e. non-localized) message
     * that will be used by this object, as well as a unique identifier
     * that is used to uniquely identify this message.  If a message
     * builder is not specified, then native message is used as is.  
     * If a message builder is specified during getNative() and getLocalized()
     * calls, then it is assumed that the message id and message builder
     * will be able to get a localized message corresponding to the native
     * message if one exists.
     * 
     * @param msgId (optional) Unique message identifier, only used
     *              if getLocalized() is called.  This identifier is
     *              then passed to the message builder which in turn
     *              returns a localized message which corresponds to
     *              the msgId for the localized string.  If this parameter
     *              is null and getLocalized() is called, then native
     *              message corresponding to parameter nativeMessage
     *              is returned.
     * @param nativeMessage Native (i.e. non-localized) message object.
     *        If this parameter is null and getNative() is called, then
     *        empty String object is returned.
     */
    public Message(String msgId, String nativeMessage) {
        this.msgId = msgId;
        this.nativeMessage = nativeMessage;
    }

    /**
     * Constructor which stores a native (i.e. non-localized) message
     * that will be used by this object, as well as a unique identifier
     * that is used to uniquely identify this message.  If a message
     * builder is not specified, then native message is used as is.  
     * If a message builder is specified during getNative() and getLocalized()
     * calls, then it is assumed that the message id and message builder
     * will be able to get a localized message corresponding to the native
     * message if one exists.
     * 
     * @param messageBuilder (optional) Message builder object used to
     *              get a specific localized message corresponding to
     *              the message id passed in as the msgId parameter.  If
     *              this object is null, then no localization is performed
     *              and the native message is simply returned as is (i.e.
     *              pass through).
     * @param msgId (optional) Unique message identifier, only used
     *              if getLocalized() is called.  This identifier is
     *              then passed to the message builder which in turn
     *              returns a localized message which corresponds to
     *              the msgId for the localized string.  If this parameter
     *              is null and getLocalized() is called, then native
     *              message corresponding to parameter nativeMessage
     *              is returned.
     * @param nativeMessage Native (i.e. non-localized) message object.
     *        If this parameter is null and getNative() is called, then
     *        empty String object is returned.
     */
    public Message(AbstractMessageBuilder messageBuilder, 
                   String msgId, 
                   String nativeMessage) {
        this.messageBuilder = messageBuilder;
        this.msgId = msgId;
        this.nativeMessage = nativeMessage;
    }

    /**
     * Constructor which stores a native (i.e. non-localized) message
     * in a formatted format (i.e. java MessageFormat syntax).
     * 
     * @param nativeMessage Native (i.e. non-localized) message object
     *        with message substitution variables ({0}, {1}, etc).  This
     *        String is formatted by using the Object parameter.
     * @param args (optional) Specifies message substitution variables
     *        that are used to substitute variables in the formatted
     *        message.  If this parameter is null, then no no substitution
     *        is performed and {n} strings are left as is.  Null message
     *        arguments cause an IllegalArgumentException to be thrown
     *        whereas empty array causes nothing to be substituted (i.e.
     *        {n} remains as is in the returned message.  The type of object
     *        is whatever is based to format() from MessageFormat, which allows
     *        a great deal of flexibility in the complexity of the message.
     */
    public Message(String nativeMessage, Object[] args) {
        this.nativeMessage = nativeMessage;
        this.args = args;
    }

    /**
     * Constructor which stores a native (i.e. non-localized) message
     * in a formatted format (i.e. java MessageFormat syntax), 
     * as well as a unique identifier
     * that is used to uniquely identify this message.
     * 
     * @param msgId (optional) Unique message identifier, only used
     *              if getLocalized() is called.  This identifier is
     *              then passed to the message builder which in turn
     *              returns a localized message which corresponds to
     *              the msgId for the localized string.  If this parameter
     *              is null and getLocalized() is called, then native
     *              message corresponding to parameter nativeMessage
     *              is returned.
     * @param nativeMessage Native (i.e. non-localized) message object
     *        with message substitution variables ({0}, {1}, etc).  This
     *        String is formatted by using the Object parameter.
     * @param args (optional) Specifies message substitution variables
     *        that are used to substitute variables in the formatted
     *        message.  If this parameter is null, then no no substitution
     *        is performed and {n} strings are left as is.  Null message
     *        arguments cause an IllegalArgumentException to be thrown
     *        whereas empty array causes nothing to be substituted (i.e.
     *        {n} remains as is in the returned message.  The type of object
     *        is whatever is based to format() from MessageFormat, which allows
     *        a great deal of flexibility in the complexity of the message.
     */
    public Message(String msgId, String nativeMessage, Object[] args) {
        this.msgId = msgId;
        this.nativeMessage = nativeMessage;
        this.args = args;
    }

    /**
     * Constructor which stores a native (i.e. non-localized) message
     * in a formatted format (i.e. java MessageFormat syntax), 
     * as well as a unique identifier
     * that is used to uniquely identify this message.
     * 
     * @param messageBuilder (optional) Message builder object used to
     *              get a specific localized message corresponding to
     *              the message id passed in as the msgId parameter.  If
     *              this object is null, then no localization is performed
     *              and the native message is simply returned as is (i.e.
     *              pass through).
     * @param msgId (optional) Unique message identifier, only used
     *              if getLocalized() is called.  This identifier is
     *              then passed to the message builder which in turn
     *              returns a localized message which corresponds to
     *              the msgId for the localized string.  If this parameter
     *              is null and getLocalized() is called, then native
     *              message corresponding to parameter nativeMessage
     *              is returned.
     * @param nativeMessage Native (i.e. non-localized) message object
     *        with message substitution variables ({0}, {1}, etc).  This
     *        String is formatted by using the Object parameter.
     * @param args (optional) Specifies message substitution variables
     *        that are used to substitute variables in the formatted
     *        message.  If this parameter is null, then no no substitution
     *        is performed and {n} strings are left as is.  Null message
     *        arguments cause an IllegalArgumentException to be thrown
     *        whereas empty array causes nothing to be substituted (i.e.
     *        {n} remains as is in the returned message.  The type of object
     *        is whatever is based to format() from MessageFormat, which allows
     *        a great deal of flexibility in the complexity of the message.
     */
    public Message(AbstractMessageBuilder messageBuilder,
                   String msgId, 
                   String nativeMessage, 
                   Object[] args) {
        this.messageBuilder = messageBuilder;
        this.msgId = msgId;
        this.nativeMessage = nativeMessage;
        this.args = args;
    }

    /**
     * Specifies a message builder object to use to retrieve
     * a localized message.
     *
     * @param messageBuilder (optional) Message builder object used to
     *        get a specific localized message corresponding to
     *        the message id passed in as the msgId parameter.  If
     *        this object is null, then no localization is performed
     *        and the native message is simply returned as is (i.e.
     *        pass through).
     */
    public void setMessageBuilder(AbstractMessageBuilder messageBuilder) {
        this.messageBuilder = messageBuilder;
    }

    /**
     * Gets the message builder object that is used to retrieve
     * a localized message.
     *
     * @return (Optional) Message builder object used to
     *         get a specific localized message corresponding to
     *         the message id passed in as the msgId parameter.  If
     *         this object is null, then no localization is performed
     *         and the native message is simply returned as is (i.e.
     *         pass through).
     */
    public AbstractMessageBuilder getMessageBuilder() {
        return messageBuilder;
    }

    /**
     * Sets the unique message identifier which is used to
     * retrieve a specific localized message.
     *
     * @param msgId (optional) Unique message identifier,
     *        if getLocalized() is called.  This identifier 
     *        is then passed to the message builder which in turn
     *        returns a localized message which corresponds to
     *        the msgId for a specific locale (passed in when 
     *        getLocalized() is called).  If this parameter
     *        is null and getLocalized() is called, then native
     *        message corresponding to parameter nativeMessage
     *        is simply returned.
     */
    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    /**
     * Sets the native (i.e. non-localized) message which is
     * used when getNative() is called.
     *
     * @param nativeMessage Native (i.e. non-localized) message object.
     */
    public void setNativeMessage(String nativeMessage) {
        this.nativeMessage = nativeMessage;
    }

    /**
     * Sets the message formatting arguments used when getLocalized()
     * or getNative() is called.
     *
     * @param args (optional) Specifies message substitution variables
     *        that are used to substitute variables in the formatted
     *        message.  If this parameter is null, then no no substitution
     *        is performed and {n} strings are left as is.  Null message
     *        arguments cause an IllegalArgumentException to be thrown
     *        whereas empty array causes nothing to be substituted (i.e.
     *        {n} remains as is in the returned message.  The type of object
     *        is whatever is based to format() from MessageFormat, which allows
     *        a great deal of flexibility in the complexity of the message.
     */
    public void setArgs(Object[] args) {
        this.args = args;
    }

    /**
     * Return formatted localized message.  This method will check
     * if this object has a valid message builder object reference.
     * If not, then the native message is formatted with the specified
     * message parameters or returned as is.  If the message builder
     * object is not null, then it is used to retrieve and format
     * a localized message.
     *
     * @return Formatted localized message.
     */
    public String getLocalized() {
        // Without a builder, arguments go straight to MessageFormat. Unlike getNative(Object[]),
        // no message processor runs and the result is not trimmed. Without arguments the stored
        // text is returned untouched, null included.
        AbstractMessageBuilder mb = getMessageBuilder();
        if (mb == null) {
            if (args != null) {
                return MessageFormat.format(this.nativeMessage, args);
            }
            return this.nativeMessage;
        }
        // The native message is passed as the builder's not-found fallback, so a missing id or
        // bundle still yields the native text formatted with args. If the native message is null,
        // the builder's error text is returned instead.
        return mb.getMessage(msgId, this.nativeMessage, args);
    }

    /**
     * Return formatted localized message.  This method will check
     * if this object has a valid message builder object reference.
     * If not, then the native message is formatted with the specified
     * message parameters or returned as is.  If the message builder
     * object is not null, then it is used to retrieve and format
     * a localized message.
     *
     * @param args (optional) Specifies message substitution variables
     *        that are used to substitute variables in the formatted
     *        message.  If this parameter is null, then no no substitution
     *        is performed and {n} strings are left as is.  Null message
     *        arguments cause an IllegalArgumentException to be thrown
     *        whereas empty array causes nothing to be substituted (i.e.
     *        {n} remains as is in the returned message.  The type of object
     *        is whatever is based to format() from MessageFormat, which allows
     *        a great deal of flexibility in the complexity of the message.
     * @return Formatted localized message.
     */
    public String getLocalized(Object[] args) {
        // The given args replace the stored args for this call only, even when the given array is
        // null.
        AbstractMessageBuilder mb = getMessageBuilder();
        if (mb == null) {
            // Delegates to getNative, so this path applies the message processor and trims, unlike
            // getLocalized().
            return getNative(args);
        }
        return mb.getMessage(msgId, this.nativeMessage, args);
    }

    /**
     * Return formatted localized message.  This method will check
     * if this object has a valid message builder object reference.
     * If not, then the native message is formatted with the specified
     * message parameter or returned as is.  If the message builder
     * object is not null, then it is used to retrieve and format
     * a localized message.
     *
     * @param arg1 (optional) Object specifying message substitution variables
     *        that are used to substitute variables in the formatted
     *        message.  If this parameter is null, then no no substitution
     *        is performed and {n} strings are left as is.
     * @return Formatted localized message.
     */
    public String getLocalized(Object arg1) {
        // Locale and AbstractMessageBuilder have their own overloads, so a single argument of
        // those types never reaches this method. Wrap such a value in an Object[] to substitute
        // it.
        return getLocalized(new Object[] {arg1});
    }

    /**
     * Return formatted localized message.  This method will check
     * if this object has a valid message builder object reference.
     * If not, then the native message is formatted with the specified
     * message parameters or returned as is.  If the message builder
     * object is not null, then it is used to retrieve and format
     * a localized message.
     *
     * @param arg1 (optional) Object specifying message substitution variables.
     * @param arg2 (optional) Object specifying message substitution variables.
     * @return Formatted localized message.
     */
    public String getLocalized(Object arg1, Object arg2) {
        // The fixed-arity wrappers always build a fresh array, so they never read the stored args.
        return getLocalized(new Object[] {arg1, arg2});
    }

    /**
     * Return formatted localized message.  This method will check
     * if this object has a valid message builder object reference.
     * If not, then the native message is formatted with the specified
     * message parameters or returned as is.  If the message builder
     * object is not null, then it is used to retrieve and format
     * a localized message.
     *
     * @param arg1 (optional) Object specifying message substitution variables.
     * @param arg2 (optional) Object specifying message substitution variables.
     * @param arg3 (optional) Object specifying message substitution variables.
     * @return Formatted localized message.
     */
    public String getLocalized(Object arg1, Object arg2, Object arg3) {
        return getLocalized(new Object[] {arg1, arg2, arg3});
    }

    /**
     * Return formatted localized message.  This method will check
     * if this object has a valid message builder object reference.
     * If not, then the native message is formatted with the specified
     * message parameters or returned as is.  If the message builder
     * object is not null, then it is used to retrieve and format
     * a localized message.
     *
     * @param arg1 (optional) Object specifying message substitution variables.
     * @param arg2 (optional) Object specifying message substitution variables.
     * @param arg3 (optional) Object specifying message substitution variables.
     * @param arg4 (optional) Object specifying message substitution variables.
     * @return Formatted localized message.
     */
    public String getLocalized(Object arg1, Object arg2, Object arg3, Object arg4) {
        return getLocalized(new Object[] {arg1, arg2, arg3, arg4});
    }

    /**
     * Return formatted localized message.  This method will check
     * if this object has a valid message builder object reference.
     * If not, then the native message is formatted with the specified
     * message parameters or returned as is.  If the message builder
     * object is not null, then it is used to retrieve and format
     * a localized message.
     *
     * @param arg1 (optional) Object specifying message substitution variables.
     * @param arg2 (optional) Object specifying message substitution variables.
     * @param arg3 (optional) Object specifying message substitution variables.
     * @param arg4 (optional) Object specifying message substitution variables.
     * @param arg5 (optional) Object specifying message substitution variables.
     * @return Formatted localized message.
     */
    public String getLocalized(Object arg1, Object arg2, Object arg3, Object arg4, 
                               Object arg5) {
        return getLocalized(new Object[] {arg1, arg2, arg3, arg4, arg5});
    }

    /**
     * Return formatted localized message.  This method uses the specified
     * message builder object to retrieve and format a localized message.
     *
     * @param messageBuilder Message builder object used to get a specific
     *        localized message corresponding to this object's message id.
     * @return Formatted localized message.
     */
    public String getLocalized(AbstractMessageBuilder messageBuilder) {
        // Uses the stored args and requires a non-null builder. There is no pass-through to the
        // native text here, so a null builder throws NullPointerException.
        return messageBuilder.getMessage(msgId, this.nativeMessage, this.args);
    }

    /**
     * Return formatted localized message.  This method uses the specified
     * message builder object to retrieve and format a localized message.
     *
     * @param messageBuilder Message builder object used to get a specific
     *        localized message corresponding to this object's message id.
     * @param args (optional) Specifies message substitution variables
     *        that are used to substitute variables in the formatted
     *        message.  If this parameter is null, then no no substitution
     *        is performed and {n} strings are left as is.  Null message
     *        arguments cause an IllegalArgumentException to be thrown
     *        whereas empty array causes nothing to be substituted (i.e.
     *        {n} remains as is in the returned message.  The type of object
     *        is whatever is based to format() from MessageFormat, which allows
     *        a great deal of flexibility in the complexity of the message.
     * @return Formatted localized message.
     */
    public String getLocalized(AbstractMessageBuilder messageBuilder, Object[] args) {
        // Also requires a non-null builder; the given args replace the stored ones.
        return messageBuilder.getMessage(msgId, this.nativeMessage, args);
    }

    /**
     * Return formatted localized message.  This method uses the specified
     * message builder object to retrieve and format a localized message.
     *
     * @param messageBuilder Message builder object used to get a specific
     *        localized message corresponding to this object's message id.
     * @param arg1 (optional) Object specifying message substitution variables.
     *        If this parameter is null, then no no substitution
     *        is performed and {n} strings are left as is.
     * @return Formatted localized message.
     */
    public String getLocalized(AbstractMessageBuilder messageBuilder, Object arg1) {
        return getLocalized(messageBuilder, new Object[] {arg1});
    }

    /**
     * Return formatted localized message.  This method uses the specified
     * message builder object to retrieve and format a localized message.
     *
     * @param messageBuilder Message builder object used to get a specific
     *        localized message corresponding to this object's message id.
     * @param arg1 (optional) Object specifying message substitution variables.
     * @param arg2 (optional) Object specifying message substitution variables.
     * @return Formatted localized message.
     */
    public String getLocalized(AbstractMessageBuilder messageBuilder, Object arg1, Object arg2) {
        return getLocalized(messageBuilder, new Object[] {arg1, arg2});
    }

    /**
     * Return formatted localized message.  This method uses the specified
     * message builder object to retrieve and format a localized message.
     *
     * @param messageBuilder Message builder object used to get a specific
     *        localized message corresponding to this object's message id.
     * @param arg1 (optional) Object specifying message substitution variables.
     * @param arg2 (optional) Object specifying message substitution variables.
     * @param arg3 (optional) Object specifying message substitution variables.
     * @return Formatted localized message.
     */
    public String getLocalized(AbstractMessageBuilder messageBuilder, Object arg1, Object arg2,
                               Object arg3) {
        return getLocalized(messageBuilder, new Object[] {arg1, arg2, arg3});
    }

    /**
     * Return formatted localized message.  This method uses the specified
     * message builder object to retrieve and format a localized message.
     *
     * @param messageBuilder Message builder object used to get a specific
     *        localized message corresponding to this object's message id.
     * @param arg1 (optional) Object specifying message substitution variables.
     * @param arg2 (optional) Object specifying message substitution variables.
     * @param arg3 (optional) Object specifying message substitution variables.
     * @param arg4 (optional) Object specifying message substitution variables.
     * @return Formatted localized message.
     */
    public String getLocalized(AbstractMessageBuilder messageBuilder, Object arg1,
                               Object arg2, Object arg3, Object arg4) {
        return getLocalized(messageBuilder, new Object[] {arg1, arg2, arg3, arg4});
    }

    /**
     * Return formatted localized message.  This method uses the specified
     * message builder object to retrieve and format a localized message.
     *
     * @param messageBuilder Message builder object used to get a specific
     *        localized message corresponding to this object's message id.
     * @param arg1 (optional) Object specifying message substitution variables.
     * @param arg2 (optional) Object specifying message substitution variables.
     * @param arg3 (optional) Object specifying message substitution variables.
     * @param arg4 (optional) Object specifying message substitution variables.
     * @param arg5 (optional) Object specifying message substitution variables.
     * @return Formatted localized message.
     */
    public String getLocalized(AbstractMessageBuilder messageBuilder, Object arg1,
                               Object arg2, Object arg3, Object arg4, Object arg5) {
        return getLocalized(messageBuilder, new Object[] {arg1, arg2, arg3, arg4, arg5});
    }

    /**
     * Return formatted localized message.  This method will check
     * if this object has a valid message builder object reference.
     * If not, then the native message is formatted with the specified
     * message parameters or returned as is.  If the message builder
     * object is not null, then it is used to retrieve and format
     * a localized message, using the specified locale instead of
     * the locale that the message builder object normally uses.
     *
     * @param locale (optional) Locale used when this object's message
     *        builder is used to lookup and retrieve the localized
     *        message, if one is defined.
     * @return Formatted localized message.
     */
    public String getLocalized(Locale locale) {
        // Without a builder the locale is ignored and the stored args are used.
        AbstractMessageBuilder thisMb = getMessageBuilder();
        if (thisMb == null) {
            return getNative();
        }
        // A fresh builder is made from the bundle name alone, so it has no message processor and
        // uses the current thread's context class loader, not the original builder's. A null
        // locale falls back to the JVM default, and the builder stored on this object is not
        // modified.
        AbstractMessageBuilder mb = new MessageBuilder(thisMb.getResourceBundle(), locale);
        return mb.getMessage(msgId, this.nativeMessage, this.args);
    }

    /**
     * Return formatted localized message.  This method will check
     * if this object has a valid message builder object reference.
     * If not, then the native message is formatted with the specified
     * message parameters or returned as is.  If the message builder
     * object is not null, then it is used to retrieve and format
     * a localized message, using the specified locale instead of
     * the locale that the message builder object normally uses.
     *
     * @param locale (optional) Locale used when this object's message
     *        builder is used to lookup and retrieve the localized
     *        message, if one is defined.
     * @param args (optional) Specifies message substitution variables
     *        that are used to substitute variables in the formatted
     *        message.  If this parameter is null, then no no substitution
     *        is performed and {n} strings are left as is.  Null message
     *        arguments cause an IllegalArgumentException to be thrown
     *        whereas empty array causes nothing to be substituted (i.e.
     *        {n} remains as is in the returned message.  The type of object
     *        is whatever is based to format() from MessageFormat, which allows
     *        a great deal of flexibility in the complexity of the message.
     * @return Formatted localized message.
     */
    public String getLocalized(Locale locale, Object[] args) {
        // On both paths the given args replace the stored ones.
        AbstractMessageBuilder thisMb = getMessageBuilder();
        if (thisMb == null) {
            return getNative(args);
        }
        AbstractMessageBuilder mb = new MessageBuilder(thisMb.getResourceBundle(), locale);
        return mb.getMessage(msgId, this.nativeMessage, args);
    }

    /**
     * Return formatted localized message.  This method will check
     * if this object has a valid message builder object reference.
     * If not, then the native message is formatted with the specified
     * message parameters or returned as is.  If the message builder
     * object is not null, then it is used to retrieve and format
     * a localized message, using the specified locale instead of
     * the locale that the message builder object normally uses.
     *
     * @param locale (optional) Locale used when this object's message
     *        builder is used to lookup and retrieve the localized
     *        message, if one is defined.
     * @param arg1 (optional) Object specifying message substitution variables.
     *        If this parameter is null, then no no substitution
     *        is performed and {n} strings are left as is.
     * @return Formatted localized message.
     */
    public String getLocalized(Locale locale, Object arg1) {
        // The Locale overloads taking separate arguments behave like getLocalized(Locale,
        // Object[]) with those arguments wrapped in an array.
        AbstractMessageBuilder thisMb = getMessageBuilder();
        if (thisMb == null) {
            return getNative(new Object[] {arg1});
        }
        AbstractMessageBuilder mb = new MessageBuilder(thisMb.getResourceBundle(), locale);
        return getLocalized(mb, new Object[] {arg1});
    }

    /**
     * Return formatted localized message.  This method will check
     * if this object has a valid message builder object reference.
     * If not, then the native message is formatted with the specified
     * message parameters or returned as is.  If the message builder
     * object is not null, then it is used to retrieve and format
     * a localized message, using the specified locale instead of
     * the locale that the message builder object normally uses.
     *
     * @param locale (optional) Locale used when this object's message
     *        builder is used to lookup and retrieve the localized
     *        message, if one is defined.
     * @param arg1 (optional) Object specifying message substitution variables.
     * @param arg2 (optional) Object specifying message substitution variables.
     * @return Formatted localized message.
     */
    public String getLocalized(Locale locale, Object arg1, Object arg2) {
        AbstractMessageBuilder thisMb = getMessageBuilder();
        if (thisMb == null) {
            return getNative(new Object[] {arg1, arg2});
        }
        AbstractMessageBuilder mb = new MessageBuilder(thisMb.getResourceBundle(), locale);
        return getLocalized(mb, new Object[] {arg1, arg2});
    }

    /**
     * Return formatted localized message.  This method will check
     * if this object has a valid message builder object reference.
     * If not, then the native message is formatted with the specified
     * message parameters or returned as is.  If the message builder
     * object is not null, then it is used to retrieve and format
     * a localized message, using the specified locale instead of
     * the locale that the message builder object normally uses.
     *
     * @param locale (optional) Locale used when this object's message
     *        builder is used to lookup and retrieve the localized
     *        message, if one is defined.
     * @param arg1 (optional) Object specifying message substitution variables.
     * @param arg2 (optional) Object specifying message substitution variables.
     * @param arg3 (optional) Object specifying message substitution variables.
     * @return Formatted localized message.
     */
    public String getLocalized(Locale locale, Object arg1, Object arg2, Object arg3) {
        AbstractMessageBuilder thisMb = getMessageBuilder();
        if (thisMb == null) {
            return getNative(new Object[] {arg1, arg2, arg3});
        }
        MessageBuilder mb = new MessageBuilder(thisMb.getResourceBundle(), locale);
        return getLocalized(mb, new Object[] {arg1, arg2, arg3});
    }

    /**
     * Return formatted localized message.  This method will check
     * if this object has a valid message builder object reference.
     * If not, then the native message is formatted with the specified
     * message parameters or returned as is.  If the message builder
     * object is not null, then it is used to retrieve and format
     * a localized message, using the specified locale instead of
     * the locale that the message builder object normally uses.
     *
     * @param locale (optional) Locale used when this object's message
     *        builder is used to lookup and retrieve the localized
     *        message, if one is defined.
     * @param arg1 (optional) Object specifying message substitution variables.
     * @param arg2 (optional) Object specifying message substitution variables.
     * @param arg3 (optional) Object specifying message substitution variables.
     * @param arg4 (optional) Object specifying message substitution variables.
     * @return Formatted localized message.
     */
    public String getLocalized(Locale locale, Object arg1, Object arg2, Object arg3, 
                               Object arg4) {
        AbstractMessageBuilder thisMb = getMessageBuilder();
        if (thisMb == null) {
            return getNative(new Object[] {arg1, arg2, arg3, arg4});
        }
        AbstractMessageBuilder mb = new MessageBuilder(thisMb.getResourceBundle(), locale);
        return getLocalized(mb, new Object[] {arg1, arg2, arg3, arg4});
    }

    /**
     * Return formatted localized message.  This method will check
     * if this object has a valid message builder object reference.
     * If not, then the native message is formatted with the specified
     * message parameters or returned as is.  If the message builder
     * object is not null, then it is used to retrieve and format
     * a localized message, using the specified locale instead of
     * the locale that the message builder object normally uses.
     *
     * @param locale (optional) Locale used when this object's message
     *        builder is used to lookup and retrieve the localized
     *        message, if one is defined.
     * @param arg1 (optional) Object specifying message substitution variables.
     * @param arg2 (optional) Object specifying message substitution variables.
     * @param arg3 (optional) Object specifying message substitution variables.
     * @param arg4 (optional) Object specifying message substitution variables.
     * @param arg5 (optional) Object specifying message substitution variables.
     * @return Formatted localized message.
     */
    public String getLocalized(Locale locale, Object arg1, Object arg2, Object arg3,
                               Object arg4, Object arg5) {
        AbstractMessageBuilder thisMb = getMessageBuilder();
        if (thisMb == null) {
            return getNative(new Object[] {arg1, arg2, arg3, arg4, arg5});
        }
        AbstractMessageBuilder mb = new MessageBuilder(thisMb.getResourceBundle(), locale);
        return getLocalized(mb, new Object[] {arg1, arg2, arg3, arg4, arg5});
    }

    /**
     * Return native (i.e. non-localized) message.  If message
     * arguments are set, the message is formatted with them.
     *
     * @return Native message.
     */
    public String getNative() {
        // With no stored args the raw text is returned unchanged: no message processor, no
        // trimming, no MessageFormat, and null stays null. getNative(Object[]) differs on each of
        // these points.
        if (args == null) {
            return nativeMessage;
        }
        return getNative(args);
    }

    /**
     * Return formatted message.  The native message is formatted
     * with the specified message parameters.  The message builder
     * object is not used to localize the message; only its message
     * processor, if any, is applied before formatting.
     *
     * @param args (optional) Specifies message substitution variables
     *        that are used to substitute variables in the formatted
     *        message.  If this parameter is null, then no no substitution
     *        is performed and {n} strings are left as is.  Null message
     *        arguments cause an IllegalArgumentException to be thrown
     *        whereas empty array causes nothing to be substituted (i.e.
     *        {n} remains as is in the returned message.  The type of object
     *        is whatever is based to format() from MessageFormat, which allows
     *        a great deal of flexibility in the complexity of the message.
     * @return Formatted localized message.
     */
    public String getNative(Object[] args) {
        // A null message yields an empty string here, never null.
        if (nativeMessage != null) {
            //  We've got a valid message, check to see if we've got a message
            //  processor specified...
            String message = this.nativeMessage;
            // The processor runs with the JVM default locale, not the builder's locale. It runs
            // before formatting, so any {n} placeholders it inserts are also substituted.
            if ((messageBuilder != null) && (messageBuilder.getMessageProcessor() != null)) {
                message = 
                        messageBuilder.getMessageProcessor().processMessage(Locale.getDefault(), 
                                                                            message);
            }
            // MessageFormat runs even when args is null, so its quoting rules always apply. For
            // example, "It''s {0}" with {"ok"} gives "It's ok", and with null args the {0} stays
            // as written. Unbalanced braces make it throw IllegalArgumentException.
            String formattedMessage = MessageFormat.format(message, args);
            // Trimmed, so leading and trailing whitespace from the message or from arguments at
            // its edges is dropped.
            return formattedMessage != null ? formattedMessage.trim() : null;
        }
        return "";
    }

    /**
     * Return formatted message.  The native message is formatted
     * with the specified message parameter.  The message builder
     * object is not used to localize the message; only its message
     * processor, if any, is applied before formatting.
     *
     * @param arg1 (optional) Object specifying message substitution variables.
     *        If this parameter is null, then no no substitution
     *        is performed and {n} strings are left as is.
     * @return Formatted localized message.
     */
    public String getNative(Object arg1) {
        return getNative(new Object[] {arg1});
    }

    /**
     * Return formatted message.  The native message is formatted
     * with the specified message parameters.  The message builder
     * object is not used to localize the message; only its message
     * processor, if any, is applied before formatting.
     *
     * @param arg1 (optional) Object specifying message substitution variables.
     * @param arg2 (optional) Object specifying message substitution variables.
     * @return Formatted localized message.
     */
    public String getNative(Object arg1, Object arg2) {
        return getNative(new Object[] {arg1, arg2});
    }

    /**
     * Return formatted message.  The native message is formatted
     * with the specified message parameters.  The message builder
     * object is not used to localize the message; only its message
     * processor, if any, is applied before formatting.
     *
     * @param arg1 (optional) Object specifying message substitution variables.
     * @param arg2 (optional) Object specifying message substitution variables.
     * @param arg3 (optional) Object specifying message substitution variables.
     * @return Formatted localized message.
     */
    public String getNative(Object arg1, Object arg2, Object arg3) {
        return getNative(new Object[] {arg1, arg2, arg3});
    }

    /**
     * Return formatted message.  The native message is formatted
     * with the specified message parameters.  The message builder
     * object is not used to localize the message; only its message
     * processor, if any, is applied before formatting.
     *
     * @param arg1 (optional) Object specifying message substitution variables.
     * @param arg2 (optional) Object specifying message substitution variables.
     * @param arg3 (optional) Object specifying message substitution variables.
     * @param arg4 (optional) Object specifying message substitution variables.
     * @return Formatted localized message.
     */
    public String getNative(Object arg1, Object arg2, Object arg3, Object arg4) {
        return getNative(new Object[] {arg1, arg2, arg3, arg4});
    }

    /**
     * Return formatted message.  The native message is formatted
     * with the specified message parameters.  The message builder
     * object is not used to localize the message; only its message
     * processor, if any, is applied before formatting.
     *
     * @param arg1 (optional) Object specifying message substitution variables.
     * @param arg2 (optional) Object specifying message substitution variables.
     * @param arg3 (optional) Object specifying message substitution variables.
     * @param arg4 (optional) Object specifying message substitution variables.
     * @param arg5 (optional) Object specifying message substitution variables.
     * @return Formatted localized message.
     */
    public String getNative(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
        return getNative(new Object[] {arg1, arg2, arg3, arg4, arg5});
    }

    /**
     * Get the unique message id for this object.
     *
     * @return Unique message id for this object.
     */
    public String getMessageId() {
        return this.msgId;
    }

    /**
     * Get the message formatting arguments used when getLocalized()
     * or getNative() is called.
     *
     * @return (optional) Arguments used to substitute variables in the
     *         formatted message.
     */
    public Object[] getMessageArgs() {
        return this.args;
    }

    /**
     * Provides a base toString() method that returns the native message,
     * formatted with the message arguments if any are set.
     * 
     * @return String representation of this object.
     */
    public String toString() {
        // Same as getNative(): the text is formatted and trimmed only when args are set.
        if (args != null) {
            return getNative(args);
        }
        return nativeMessage;
    }

    /**
     * Creates copy of message with same value by using clone().
     *
     * @return Copy of objection created by using clone().
     */
    public Message clone() {
        // Builds a new Message without calling super.clone(), so a subclass gets back a plain
        // Message. The builder and the args array are shared with the original, not copied.
        return new Message(messageBuilder, msgId, nativeMessage, args);
    }
}
