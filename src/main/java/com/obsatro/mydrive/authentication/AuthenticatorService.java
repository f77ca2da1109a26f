/*
 * Hands out a binder backed by MyDriveAuthenticator when bound. A new authenticator is built on
 * each onBind call, with this service as its context.
 */
package com.obsatro.mydrive.authentication;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * <p>
 * Implements an AccountAuthenticatorService.
 * </p>
 */
public class AuthenticatorService extends Service {

    public static final String ACCOUNT_TYPE = "com.obsatro.mydrive";

    @Override
    public IBinder onBind(final Intent intent) {
        final MyDriveAuthenticator authenticator = new MyDriveAuthenticator(this);
        return authenticator.getIBinder();
    }

}
