package com.obsatro.mydrive.distributedsocksserver.socks.protocol.socks4;

import com.obsatro.mydrive.distributedsocksserver.socks.SocksConfiguration;
import com.obsatro.mydrive.distributedsocksserver.socks.protocol.IncompleteSocksMessageException;
import com.obsatro.mydrive.distributedsocksserver.socks.protocol.InvalidSocksMessageException;

/**
 * This class encapsulates the translation from socks4 to socks5
 */
public abstract class Socks4ToSocks5Translator {

    private Socks4ToSocks5Translator() {
        // this class is just a collection of static methods
    }

    /**
     * mConfiguration supplies the server port and host IP to match, and the socks4 default
     * destination that replaces them.
     */
    public static byte[] translateConnect2Request(final byte[] data, SocksConfiguration mConfiguration)
            throws IncompleteSocksMessageException, InvalidSocksMessageException {
        return Connect2Request.translate(data, mConfiguration);
    }
}
