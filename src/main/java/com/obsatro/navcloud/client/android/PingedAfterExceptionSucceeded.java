/*
 * A stateless marker event; the private constructor leaves INSTANCE as the shared value.
 */
package com.obsatro.navcloud.client.android;

public final class PingedAfterExceptionSucceeded {
    public static final PingedAfterExceptionSucceeded INSTANCE = new PingedAfterExceptionSucceeded();

    private PingedAfterExceptionSucceeded() {

    }
}
