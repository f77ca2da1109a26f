/*
 * Bluetooth-specific CommunicationDeviceException, and therefore also an IOException. Both
 * constructors pass the message, and optionally the cause, straight to the superclass.
 */
package com.obsatro.mydrive.communication.interfaces;

public class BluetoothException extends CommunicationDeviceException {
	
	private static final long serialVersionUID = 1L;

	public BluetoothException(String detailMessage, Throwable e) {
		super(detailMessage, e);
	}

	public BluetoothException(String detailMessage) {
		super(detailMessage);
	}
}
