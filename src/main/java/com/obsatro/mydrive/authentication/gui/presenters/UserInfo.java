/*
 * Moves an account's email, password and account type through a Bundle. addToBundle writes each
 * value under a fixed key, and the constructor reads the same keys back.
 */
package com.obsatro.mydrive.authentication.gui.presenters;

import android.os.Bundle;
import android.support.annotation.Nullable;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Account information of a user, read from and written to a {@link Bundle}.
 */
@ParametersAreNonnullByDefault
class UserInfo {

    private static final String ARG_ACCOUNT_NAME = "account name";

    private static final String ARG_ACCOUNT_PASSWORD = "account password";

    private static final String ARG_ACCOUNT_TYPE = "account type";

    final String mEmail;
    final String mPassword;
    final String mAccountType;

    UserInfo(Bundle bundle) {
        // Bundle.getString returns null for a key that was never written, so any of the three
        // fields may be null.
        mEmail = bundle.getString(ARG_ACCOUNT_NAME);
        mPassword = bundle.getString(ARG_ACCOUNT_PASSWORD);
        mAccountType = bundle.getString(ARG_ACCOUNT_TYPE);
    }

    static void addToBundle(Bundle inBundle, @Nullable String userName,
            @Nullable String password, @Nullable String accountType) {
        // A null argument is skipped, which leaves any value already stored under that key
        // unchanged.
        if (userName != null) {
            inBundle.putString(ARG_ACCOUNT_NAME, userName);
        }
        if (password != null) {
            inBundle.putString(ARG_ACCOUNT_PASSWORD, password);
        }
        if (accountType != null) {
            inBundle.putString(ARG_ACCOUNT_TYPE, accountType);
        }
    }
}
