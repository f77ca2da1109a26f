package com.obsatro.aivi.idxproxy.idxservice;

import com.obsatro.mydrive.communication.peers.TcpSingleConnectionServer;

/**
 * Interface used by IDX Service clients to get access to events.
 *
 */
public interface IdxPortChangeSubscriber {
    /**
     * Registers {@link PortChangedListener} that will be notified once IDX port will be changed.
     *
     * @param listener listener to add
     */
    void registerPortChangedListener(TcpSingleConnectionServer.PortChangedListener listener);

    /**
     * Unregisters {@link PortChangedListener} that will cease to be notified about IDX port changes.
     *
     * @param listener listener to remove
     */
    void unregisterPortChangedListener(TcpSingleConnectionServer.PortChangedListener listener);
}
