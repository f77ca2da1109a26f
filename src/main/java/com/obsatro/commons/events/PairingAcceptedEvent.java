package com.obsatro.commons.events;

/**
 * This class is an event used to communicate from driver to passenger that the pairing request has been accepted.
 *
 */
public class PairingAcceptedEvent {

    /**
     * Fixed at construction, so each event carries one pairing decision that cannot change.
     */
    private final boolean mIsPairingAccepted;

    /**
     * Instantiates a new pairing accepted event.
     *
     * @param acceptingPairing the accepting pairing
     */
    public PairingAcceptedEvent(final boolean acceptingPairing) {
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
