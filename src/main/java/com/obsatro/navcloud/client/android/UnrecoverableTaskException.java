/*
 * Checked exception that TaskLooper treats as an unrecoverable task failure.
 */
package com.obsatro.navcloud.client.android;

public class UnrecoverableTaskException extends Exception {
	public UnrecoverableTaskException(Throwable cause) {
		super(cause);
	}
}
