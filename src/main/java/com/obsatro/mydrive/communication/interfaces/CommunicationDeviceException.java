/*
 * Adds only message and optional-cause constructors to IOException, so any catch of IOException
 * also catches this type.
 */
package com.obsatro.mydrive.communication.interfaces;

import java.io.IOException;

public class CommunicationDeviceException extends IOException {

	private static final long serialVersionUID = 1L;

	public CommunicationDeviceException(String detailMessage, Throwable e) {
		super(detailMessage, e);
	}

	public CommunicationDeviceException(String detailMessage) {
		super(detailMessage);
	}
}
