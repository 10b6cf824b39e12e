package org.eclipse.alf.security.sso.common.ws.model;

/**
 * Checked exception of the WS model: an element that cannot be read into a model object.
 */
public class WSModelException extends Exception {

    private static final long serialVersionUID = 1L;

    public WSModelException(String message) {
        super(message);
    }

    public WSModelException(String message, Throwable cause) {
        super(message, cause);
    }
}
