package org.eclipse.alf.security.sso.common;

/**
 * Checked exception of the single sign-on library. It always carries a {@link Message}; the
 * String constructors wrap their text as a native message.
 */
public class SSOException extends Exception {
    private static final long serialVersionUID = 1L;

    private final Message messageObject;

    public SSOException(String message) {
        this(new Message(message));
    }

    public SSOException(String message, Throwable cause) {
        this(new Message(message), cause);
    }

    public SSOException(Message message) {
        super(message != null ? message.getNative() : null);
        this.messageObject = message != null ? message : new Message((String) null);
    }

    public SSOException(Message message, Throwable cause) {
        super(message != null ? message.getNative() : null, cause);
        this.messageObject = message != null ? message : new Message((String) null);
    }

    /**
     * @return the message object, with its id and arguments; never null
     */
    public Message getMessageObject() {
        return messageObject;
    }
}
