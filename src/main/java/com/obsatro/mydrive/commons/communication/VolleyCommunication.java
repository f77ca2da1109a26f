package com.obsatro.mydrive.commons.communication;

import com.android.volley.RequestQueue;

/**
 * Provides facilities for volley transport
 */
public interface VolleyCommunication {

    /**
     * Returns initialized request queue
     */
    RequestQueue getRequestQueue();
}
