package nl.sylevia.commons.chain;

import nl.sylevia.commons.service.Container;

/**
 * Responsible for building a service-like container of services.
 */
public interface ChainBuilder {

    /**
     * Builds a container of services.
     *
     * @return the container of built services.
     */
    Container buildChain();
}
