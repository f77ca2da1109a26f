package nl.sylevia.commons.service;

/**
 * Iterable service, behaves like Iterable.
 *
 * This way you can fire callbacks on all listeners.
 *
 * @param <T> The type of this iterable
 */
public interface Many<T> extends Iterable<T> {
}
