/*
 * Implements every subscription callback as a no-op, so a subclass overrides only the events it
 * cares about. Although none of its methods is abstract, the class is abstract and must be
 * subclassed, for example anonymously.
 */
package com.obsatro.mydrive.communication.helpers;

import com.obsatro.commons.exceptions.ApplinkParseException;
import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;
import com.obsatro.mydrive.communication.interfaces.CommunicationDeviceException;

public abstract class EmptyCommunicationSubscription implements CommunicationDevice.CommunicationSubscription {

	@Override
	public void connectionOpened() {
		// no operation
	}

	@Override
	public void connectionClosed() {
		// no operation
	}

	@Override
	public void dataWritten(int nrOfBytesWritten) {
		// no operation
	}

	/**
	 * Received data is discarded unless a subclass overrides this.
	 */
	@Override
	public void dataReceived(byte[] data) throws ApplinkParseException {
		// no operation
	}

	@Override
	public void communicationDeviceNoLongerWorking(CommunicationDeviceException fatalException) {
		// no operation
	}
}
