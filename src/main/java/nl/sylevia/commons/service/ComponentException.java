package nl.sylevia.commons.service;

/**
 * A component of a {@link Container} could not be registered, wired or activated.
 */
public class ComponentException extends RuntimeException {

    public ComponentException(final String message) {
        super(message);
    }

    public ComponentException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
