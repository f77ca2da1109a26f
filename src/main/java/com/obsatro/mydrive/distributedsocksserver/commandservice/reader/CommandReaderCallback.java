/*
 * Receives each fully parsed command, and notice when the reader stops.
 */
package com.obsatro.mydrive.distributedsocksserver.commandservice.reader;

public interface CommandReaderCallback {
    void received(CommandRepresentation command);
    void commandReaderStopped();
}
