/*
 * Holds the socks listening host and port plus a default IPv4 destination, resolved to four bytes
 * once at construction. The port can be replaced after binding through setBoundPort, which
 * notifies registered PortChangedListeners only when the value actually changes.
 */
package com.obsatro.mydrive.distributedsocksserver.socks;

import com.google.common.base.Preconditions;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Contains a configuration for a socks server
 */
public class SocksConfiguration {

    private final String mHost;

    private int mPort;

    private final int mSocks4DefaultDestinationPort;

    private final byte[] mSocks4DefaultDestinationHost;

    private static final int IPV4_OCTET_SIZE = 4;

    /**
     * The copy-on-write list lets listeners be added or removed while setBoundPort iterates,
     * without a ConcurrentModificationException.
     */
    private final List<PortChangedListener> mPortChangedListeners = new CopyOnWriteArrayList<PortChangedListener>();

    public SocksConfiguration(String host, int port, String socks4DefaultDestinationHost,
                              int socks4DefaultDestinationPort) {
        mHost = host;
        mPort = port;
        mSocks4DefaultDestinationPort = socks4DefaultDestinationPort;
        mSocks4DefaultDestinationHost = string2ip(socks4DefaultDestinationHost);
    }

    /**
     * Resolves with InetAddress.getByName, which may perform a name lookup; an unresolvable name
     * becomes IllegalArgumentException, and an IPv6 result, 16 bytes instead of 4, fails the
     * checkArgument with IllegalArgumentException too.
     */
    private byte[] string2ip(String socks4DefaultDestinationHost) {
        InetAddress ip;
        try {
            ip = InetAddress.getByName(socks4DefaultDestinationHost);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Host is invalid, unknown host");
        }
        byte[] bytes = ip.getAddress();
        Preconditions.checkArgument(bytes.length == IPV4_OCTET_SIZE,
                "Illegal ip4v address provided for socks4DefaultDestinationHost");
        return bytes;
    }

    /**
     * Returns the host
     *
     * @return The host
     */
    public String getHost() {
        return mHost;
    }

    /**
     * Returns the ipV4 of the host
     *
     * @return The four address bytes of the host
     */
    public byte[] getHostIp() {
        // Resolves on every call rather than caching, and throws the same exceptions as the
        // constructor for an unknown or non-IPv4 host.
        return string2ip(mHost);
    }

    /**
     * Returns the listening server port
     *
     * @return The server port
     */
    public int getServerPort() {
        return mPort;
    }

    public int getSocks4DefaultDestinationPort() {
        return mSocks4DefaultDestinationPort;
    }

    public byte[] getSocks4DefaultDestinationHost() {
        return mSocks4DefaultDestinationHost;
    }

    public void setBoundPort(int newPort) {
        // An unchanged port is ignored, so listeners fire only on a real change; going from 0 to
        // 51234 notifies once, repeating 51234 notifies nothing.
        if (newPort != mPort) {
            mPort = newPort;
            for (PortChangedListener listener : mPortChangedListeners) {
                listener.portChanged(newPort);
            }
        }
    }

    public void addPortChangedListener(PortChangedListener listener) {
        mPortChangedListeners.add(listener);
    }

    public void removePortChangedListener(PortChangedListener listener) {
        mPortChangedListeners.remove(listener);
    }

    public interface PortChangedListener {
        void portChanged(int port);
    }
}
