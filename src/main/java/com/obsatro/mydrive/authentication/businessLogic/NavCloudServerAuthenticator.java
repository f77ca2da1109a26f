/*
 * Logs a user in through an AuthenticationManager and returns the resulting OAuth credentials as a
 * Base64 string produced by StringSerializer. One manager is created lazily and kept in a static
 * field. Both public methods lock on the class, so logins run one at a time.
 */
package com.obsatro.mydrive.authentication.businessLogic;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obsatro.navcloud.client.CredentialException;
import com.obsatro.navcloud.client.domain.OAuth;
import com.obsatro.navcloud.client.iam.AuthenticationManager;

import java.io.IOException;

public class NavCloudServerAuthenticator {

    @Nullable
    private static AuthenticationManager sAuthenticationManager;

    @NonNull
    public static synchronized String login(@NonNull final String accountName, @NonNull final String password) throws CredentialException, IOException {
        final OAuth credentials = getAuthenticationManager().logon(accountName, password);
        // StringSerializer.fromString turns this string back into the OAuth object.
        return StringSerializer.toString(credentials);
    }

    @NonNull
    public static synchronized AuthenticationManager getAuthenticationManager() {
        if (sAuthenticationManager == null) {
            sAuthenticationManager = new AuthenticationManager();
        }
        return sAuthenticationManager;
    }

    /**
     * Passing null makes the next getAuthenticationManager call create a new manager.
     */
    private static void setNavCloudAuthenticationManager(@Nullable final AuthenticationManager authenticationManager) {
        sAuthenticationManager = authenticationManager;
    }

}
