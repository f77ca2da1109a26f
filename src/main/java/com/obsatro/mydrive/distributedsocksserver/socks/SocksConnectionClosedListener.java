package com.obsatro.mydrive.distributedsocksserver.socks;

/**
 * Interface used for the socks connection to notify the service they're finished
 */
interface SocksConnectionClosedListener {

    /**
     * Called with the id of a finished connection so the owner can drop it.
     */
    void closed(long channelid);

}
