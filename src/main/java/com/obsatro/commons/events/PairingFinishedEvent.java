package com.obsatro.commons.events;

/**
 * This class is an event used to communicate from passenger to driver that the pairing has finished.
 *
 */
public class PairingFinishedEvent {

    /**
     * Fixed at construction, so each event carries one pairing result that cannot change.
     */
    private final boolean mIsPairingAccepted;

    /**
     * Instantiates a new pairing finished event.
     *
     * @param acceptingPairing the accepting pairing
     */
    public PairingFinishedEvent(final boolean acceptingPairing) {
        mIsPairingAccepted = acceptingPairing;
    }

    /**
     * Checks if is pairing accepted.
     *
     * @return true, if is pairing accepted
     */
    public boolean isPairingAccepted() {
        return mIsPairingAccepted;
    }

}
