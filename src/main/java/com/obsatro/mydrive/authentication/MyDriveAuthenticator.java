/*
 * Serves the platform's AccountManager for this account type. Adding an account, or lacking a
 * usable token, both yield a bundle with an intent for LoginActivity, which the AccountManager
 * launches. getAuthToken first takes the cached token. Only when none is cached and the stored
 * password can be decrypted does it log in, choosing the server authenticator by token type, and
 * then it caches the new token. Failures come back as a bundle of ERROR_ID, ERROR_MESSAGE and
 * ERROR_CAUSE instead of a token.
 */
package com.obsatro.mydrive.authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.obsatro.mydrive.authentication.businessLogic.NavCloudServerAuthenticator;
import com.obsatro.mydrive.authentication.businessLogic.TTServicesServerAuthenticator;
import com.obsatro.mydrive.authentication.gui.activities.LoginActivity;
import com.obsatro.mydrive.authentication.gui.activities.LoginActivityBase;
import com.obsatro.mydrive.authentication.model.AuthenticationTokenException;
import com.obsatro.mydrive.authentication.model.InvalidCredentialsException;
import com.obsatro.mydrive.authentication.model.TTServicesServerErrorException;
import com.obsatro.navcloud.client.CredentialException;

import java.io.IOException;
import java.net.ConnectException;
import java.security.GeneralSecurityException;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

/**
 * The account authenticator of the MyDrive account type: adds accounts through the
 * {@link LoginActivity} and hands out tokens of the NavCloud and the TomTom services, logging in
 * again with the stored password when no token is cached.
 */
@Log(tag = "MyDriveAuthenticator")
public class MyDriveAuthenticator extends AbstractAccountAuthenticator {

    private static final String TOKEN_TYPE_TT_SERVICES = "TTServices";

    private final Context mContext;

    public MyDriveAuthenticator(final Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(final AccountAuthenticatorResponse response, final String accountType,
                             final String authTokenType, final String[] requiredFeatures, final Bundle options) {
        final Intent intent = createLoginIntent(response, accountType, authTokenType);
        // Marks this login as one that creates an account; requiredFeatures and options are not
        // used.
        intent.putExtra(LoginActivityBase.ARG_IS_ADDING_NEW_ACCOUNT, true);
        final Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle getAuthToken(final AccountAuthenticatorResponse response, final Account account,
                               final String authTokenType, final Bundle options) {
        final AccountManager accountManager = AccountManager.get(mContext);
        String authToken = accountManager.peekAuthToken(account, authTokenType);
        // Null when no password is stored or when it cannot be decrypted; the login below is then
        // skipped, and the result becomes the login intent.
        final String password = getPassword(accountManager, account);

        if (TextUtils.isEmpty(authToken) && password != null) {
            try {
                authToken = login(authTokenType, account.name, password);
                // Caching the fresh token means the next request for this account and type is
                // answered by peekAuthToken without logging in.
                accountManager.setAuthToken(account, authTokenType, authToken);
            } catch (final InvalidCredentialsException | CredentialException e) {
                // Error ids are 2 for rejected credentials, 3 for a server error or no connection,
                // 4 for another I/O failure and 0 for anything else; createError turns any
                // AuthenticationTokenException into 1. ConnectException is caught before
                // IOException, its superclass, so it gets 3, not 4.
                return createError(2, e);
            } catch (final TTServicesServerErrorException | ConnectException e) {
                return createError(3, e);
            } catch (final IOException e) {
                return createError(4, e);
            } catch (final Exception e) {
                return createError(0, e);
            }
        }

        final Bundle result = new Bundle();
        // Reached without a token when nothing was cached and no password could be read; the
        // intent carries the account name and asks the user to log in again.
        if (TextUtils.isEmpty(authToken)) {
            final Intent intent = createLoginIntent(response, account.type, authTokenType);
            intent.putExtra(LoginActivityBase.ARG_ACCOUNT_NAME, account.name);
            result.putParcelable(AccountManager.KEY_INTENT, intent);
        } else {
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        }
        return result;
    }

    private String login(final String authTokenType, final String accountName, final String password)
            throws Exception {
        Logger.d("Logging in %s for token type %s", accountName, authTokenType);
        // For example, "TTServices" calls TTServicesServerAuthenticator.login with the context,
        // while any other type, null included, calls NavCloudServerAuthenticator.login with the
        // name and password only.
        final String token = TOKEN_TYPE_TT_SERVICES.equals(authTokenType)
                ? TTServicesServerAuthenticator.login(mContext, accountName, password)
                : NavCloudServerAuthenticator.login(accountName, password);
        // An empty or null answer counts as a failure, so getAuthToken never caches an empty
        // token; the exception reaches createError as error id 1.
        if (TextUtils.isEmpty(token)) {
            throw new AuthenticationTokenException("Empty token for " + authTokenType, null);
        }
        return token;
    }

    private String getPassword(final AccountManager accountManager, final Account account) {
        final String encryptedPassword = accountManager.getPassword(account);
        if (encryptedPassword == null) {
            return null;
        }
        try {
            // A GeneralSecurityException is logged, and the password is then treated as absent.
            return MyDriveEncryption.getDecryptedPassword(mContext, encryptedPassword);
        } catch (final GeneralSecurityException e) {
            Logger.w(e, "Stored password of %s cannot be read", account.name);
            return null;
        }
    }

    private Intent createLoginIntent(final AccountAuthenticatorResponse response, final String accountType,
                                     final String authTokenType) {
        final Intent intent = new Intent(mContext, LoginActivity.class);
        // Passing the response lets LoginActivity answer the AccountManager request that started
        // it.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra(LoginActivityBase.ARG_ACCOUNT_TYPE, accountType);
        intent.putExtra(LoginActivityBase.ARG_AUTH_TOKEN_TYPE, authTokenType);
        return intent;
    }

    private static Bundle createError(final int errorId, final Exception e) {
        Logger.w(e, "Could not get a token");
        final Bundle result = new Bundle();
        // The id given by the caller is overridden for an AuthenticationTokenException, whichever
        // catch block led here.
        result.putInt("ERROR_ID", e instanceof AuthenticationTokenException ? 1 : errorId);
        result.putString("ERROR_MESSAGE", e.getMessage());
        // String.valueOf turns a missing cause into the text "null" rather than a null value.
        result.putString("ERROR_CAUSE", String.valueOf(e.getCause()));
        return result;
    }

    @Override
    public Bundle editProperties(final AccountAuthenticatorResponse response, final String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(final AccountAuthenticatorResponse response, final Account account,
                                     final Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(final String authTokenType) {
        // The label shown for a token type is the type's own name.
        return authTokenType;
    }

    @Override
    public Bundle updateCredentials(final AccountAuthenticatorResponse response, final Account account,
                                    final String authTokenType, final Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(final AccountAuthenticatorResponse response, final Account account,
                              final String[] features) {
        final Bundle result = new Bundle();
        // Reports false for any set of features asked about, empty or not.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
