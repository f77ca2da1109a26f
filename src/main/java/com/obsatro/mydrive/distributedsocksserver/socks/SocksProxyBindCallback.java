package com.obsatro.mydrive.distributedsocksserver.socks;

import java.net.InetAddress;

/**
 * Invoked by SocksProxy once the TCP server reports it is listening.
 */
public interface SocksProxyBindCallback {
    /** Gets called when the proxy is bound to its local address and port
     * @param localAddress the bound address
     * @param localPort the bound port
     */
    void portBound(InetAddress localAddress, int localPort);
}
