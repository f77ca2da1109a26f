package com.obsatro.mydrive.distributedsocksserver.socks.protocol.socks4;

import com.obsatro.mydrive.distributedsocksserver.socks.protocol.IncompleteSocksMessageException;
import com.obsatro.mydrive.distributedsocksserver.socks.protocol.InvalidSocksMessageException;

/**
 * This class encapsulates the translation from socks5 to socks4
 */
public abstract class Socks5ToSocks4Translator {

    private Socks5ToSocks4Translator() {
        // this class is just a collection of static methods
    }

    /**
     * Expects a complete socks5 reply; parsing errors and a non-IPv4 host propagate unchanged as
     * exceptions.
     */
    public static byte[] translateConnectReply2Grant(final byte[] data)
            throws IncompleteSocksMessageException, InvalidSocksMessageException {
        return ConnectReply2Grant.translateConnectReply2Grant(data);
    }
}
