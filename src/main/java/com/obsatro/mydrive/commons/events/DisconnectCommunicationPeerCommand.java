package com.obsatro.mydrive.commons.events;

/**
 * Command, posted on the model event bus, to drop the current connection to the head unit.
 */
public class DisconnectCommunicationPeerCommand {
}
