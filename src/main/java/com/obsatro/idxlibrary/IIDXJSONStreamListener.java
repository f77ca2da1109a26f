package com.obsatro.idxlibrary;

/**
 * Listener for JNI IDXJSONStream callbacks, which gets the raw JSON
 * message sent by the IDX JSON Stream.
 */
public interface IIDXJSONStreamListener {
    /**
     * Send the JSON response, received from the target.
     *
     * @param data
     *            Byte array with JSON data
     */
    void onJSONMessageReady(final byte[] data);
}
