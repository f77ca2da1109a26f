package com.obsatro.idxlibrary;

/**
 * Listener interface related to the IDX (ERR option) at the JNI level for IDX manager related
 * exceptions and/or errors.
 */
public interface IDXErrorListener {

    /**
     * Exception from the IDX manager.
     * @param errorType The exception type.
     * @param requestId The request id.
     */
    void onError(int errorType, int requestId);
}
