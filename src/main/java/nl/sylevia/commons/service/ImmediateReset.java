package nl.sylevia.commons.service;

/**
 * A ServiceFactory that implements this interface will have its reset method called
 * when a listener changes.
 *
 * This allows the client to remove and add listeners on initialization and then
 * trigger a reset when everything has been added.
 */
public interface ImmediateReset {
    /**
     * May be invoked once per listener change, so repeated calls must be harmless.
     */
    void reset();
}
