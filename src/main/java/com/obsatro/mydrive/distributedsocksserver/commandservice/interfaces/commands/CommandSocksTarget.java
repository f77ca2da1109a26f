package com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands;

/**
 *
 * Add value which define if command is for the service (Bluetoothservice) side or
 * the proxy side.
 *
 */
public enum CommandSocksTarget {
    PROXY,SERVICE;
    @Override
    public String toString() {
        return (this.equals(PROXY) ? "Proxy" : "Service");
    }
}
