package com.obsatro.navcloud.client.android.streaming;

import com.obsatro.navcloud.client.FeedListener;

import java.io.Closeable;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Streaming service integrates with Navcloud and allows to subscribe to get updates about server changes.
 */
@ParametersAreNonnullByDefault
public interface StreamingService extends Closeable {
    /**
     * @return true if the service connected to server and retrieved all initial resources.
     */
    boolean initialResourcesReceived();

    /**
     * Start streaming async to receive data from Navcloud. If service is already started it restarts it.
     */
    void restartStreamingAsync();

    /**
     * Start streaming to receive data from Navcloud. If service is already started it does nothing.
     */
    void startStreaming();

    /**
     * Stop streaming to receive data from Navcloud.
     */
    void stopStreaming();

    /**
     * Adds given feed listener to this streaming service.
     * Listener already added will be ignored.
     *
     * @param feedListener listener to be added
     */
    void subscribe(FeedListener feedListener);

    /**
     * Removes given feed listener from this streaming service.
     * Listener not registered or previously removed will be ignored.
     *
     * @param feedListener listener to be removed
     */
    void unsubscribe(FeedListener feedListener);
}
