package com.obsatro.mydrive.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.obsatro.mydrive.authentication.model.AuthenticationCredentials;
import com.obsatro.mydrive.authentication.model.AuthenticationTokenException;
import com.obsatro.mydrive.authentication.model.InvalidCredentialsException;
import com.obsatro.mydrive.tomtomservices.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.io.IOException;
import java.net.ConnectException;
import java.util.concurrent.TimeUnit;

import nl.sylevia.commons.logging.Logger;

/**
 * <p>
 * This class is the central point for providing auth token to the <code>AccountManager</code>. The
 * main method is
 * {@link #getAuthToken(Activity, String, AuthenticationCredentials)}
 * which will return an auth token with a valid account or creates a new
 * account if there is none.
 * </p>
 * <p>
 * It will make sure there are no extra accounts. So if it detected more
 * than one account, it will delete them all and create a valid one.
 * </p>
 * <p>
 * If there is a valid account, it will ask for an auth token, and will
 * return it. Errors are reported through the returned observable.
 * </p>
 */
public final class AuthenticatorController {

    // Private constructor prevents instantiation
    private AuthenticatorController() {

    }

    /**
     * Invalidates the cached auth token of the matching account, if any, and gets a new auth token.
     *
     * @param callerActivity  The {@link Activity} calling this method, the activity is used to start
     *                        the 'Account Manager' ui when needed
     * @param authTokenType   The auth token type, the <code>AccountManager</code> will return a token
     *                        based on this type.
     * @param authCredentials The Credentials to use in login.
     * @return An {@link Observable} of {@link AuthenticationCredentials}
     */
    @NonNull
    public static Observable<AuthenticationCredentials> getAuthTokenAfterInvalidation
            (@NonNull final Activity callerActivity,
             @NonNull final String authTokenType,
             @Nullable final AuthenticationCredentials authCredentials) {
        Logger.d("getAuthTokenAfterInvalidation");
        Account providedAccount = null;
        String accountType;

        final Context context = callerActivity.getApplicationContext();
        final AccountManager accountManager = AccountManager.get(context);
        accountType = context.getString(R.string.ACCOUNT_MANAGER_TYPE);
        // if credentials where provided, check whether a matching account exists
        // if it does, call only  getExistingAccountAuthToken for this account
        // if credentials where not provided, OR if no matching account was found, call getAuthToken
        if (authCredentials != null && authCredentials.getUserName() != null) {
            // Names are compared ignoring case, so a user name of "User" matches an account named
            // "user".
            for (Account account : accountManager.getAccountsByType(accountType)) {
                if (account.name.equalsIgnoreCase(authCredentials.getUserName())) {
                    providedAccount = account;
                    break;
                }
            }
        }
        final Observable<AuthenticationCredentials> result;
        // With no matching account this falls back to getAuthToken, which may remove accounts or
        // add one.
        if (providedAccount == null) {
            result = getAuthToken(callerActivity, authTokenType, authCredentials);
        }
        else {
            // invalidate the cached token of the matching account
            final String token = accountManager.peekAuthToken(providedAccount, authTokenType);
            // peekAuthToken only reads the cache, and null means nothing is cached. Invalidating
            // the token makes the request below go to the authenticator instead of returning the
            // cached value.
            if (token != null) {
                accountManager.invalidateAuthToken(accountType, token);
            }
            result = getExistingAccountAuthToken(accountManager, callerActivity, providedAccount, authTokenType);
        }
        return result;
    }

    /**
     * Gets an auth token from a specific user account.
     *
     * @param callerActivity  The {@link Activity} calling this method, the activity is used to start the 'Account
     *                        Manager' ui when needed
     * @param authTokenType   The auth token type, the <code>AccountManager</code> will return a token based on
     *                        this type.
     * @param authCredentials The Credentials to use in login.
     * @return An Observable of AuthenticationCredentials
     */
    @NonNull
    public static Observable<AuthenticationCredentials> getAuthToken
    (@NonNull final Activity callerActivity,
     @NonNull final String authTokenType,
     @Nullable final AuthenticationCredentials authCredentials) {

        final AccountManager accountManager = AccountManager.get(callerActivity
                .getApplicationContext());
        String accountType = callerActivity.getApplicationContext().getResources()
                .getString(R.string.ACCOUNT_MANAGER_TYPE);
        final Account[] accounts = accountManager.getAccountsByType(accountType);
        final Observable<AuthenticationCredentials> authTokenObservable;

        // Exactly one account is kept. With 0 one is created, with 1 it is reused, and with 2 or
        // more all are removed and a new one is created.
        switch (accounts.length) {
            case 0:
                Logger.d("Requesting a new token for a new account");
                authTokenObservable = getAuthTokenForNewAccount(callerActivity, authTokenType, authCredentials,
                                                                accountManager);
                break;
            case 1:
                Logger.d("Requesting token from existing account for token type:" + authTokenType);
                authTokenObservable =
                        getExistingAccountAuthToken(accountManager, callerActivity, accounts[0],
                                                    authTokenType);
                break;
            default:
                Logger.d("Deleting multiple accounts to request token from new account");
                // Removal runs right away, when this method is called, not when the returned
                // observable is subscribed.
                removeAllAccounts(callerActivity.getApplicationContext(), accountType);
                authTokenObservable = getAuthTokenForNewAccount(callerActivity, authTokenType, authCredentials,
                                                                accountManager);
                break;
        }
        return authTokenObservable;
    }

    private static Observable<AuthenticationCredentials>
    getAuthTokenForNewAccount(@NonNull final Activity callerActivity, @NonNull final String authTokenType,
                              @Nullable final AuthenticationCredentials credentials,
                              @NonNull final AccountManager accountManager) {
        // The token is requested only after the new account has been emitted.
        return addNewAccount(accountManager, callerActivity, authTokenType, credentials)
                .flatMap(account ->
                                 getExistingAccountAuthToken(accountManager, callerActivity, account, authTokenType));
    }

    @NonNull
    private static Observable<Account> addNewAccount(@NonNull final AccountManager accountManager,
                                                     @NonNull final Activity callerActivity,
                                                     @NonNull final String authTokenType,
                                                     @Nullable final AuthenticationCredentials credentials) {
        // Nothing happens until subscription. Each subscription adds an account again.
        return Observable.create(sourceEmitter ->
                                         addNewAccount(accountManager, callerActivity, authTokenType, credentials, sourceEmitter));
    }

    private static void addNewAccount(@NonNull final AccountManager accountManager,
                                      @NonNull final Activity callerActivity,
                                      @NonNull final String authTokenType,
                                      @Nullable final AuthenticationCredentials credentials,
                                      @NonNull final ObservableEmitter<Account> sourceEmitter) {
        Logger.d("Adding new account from Controller");
        // The account is added directly only when both user name and password are non-empty.
        // Otherwise the authenticator's add-account flow is started from callerActivity.
        if (credentials != null && !TextUtils.isEmpty(credentials.getUserName())
                && !TextUtils.isEmpty(credentials.getPassword())) {
            final String username = credentials.getUserName();
            // The password stored on the account is the value returned by MyDriveEncryption, not
            // the plain text.
            final String password = MyDriveEncryption.getEncryptedPassword(callerActivity.getApplicationContext(),
                                                                           credentials.getPassword());
            addNewAccountExplicitlyWithCredentials(accountManager, callerActivity, username, password, sourceEmitter);
        }
        else {
            Logger.d("Adding new account with addAccount");
            final String accountType = callerActivity.getString(R.string.ACCOUNT_MANAGER_TYPE);
            // With a null handler, AccountManager runs this callback on the main thread.
            accountManager.addAccount(accountType, authTokenType, null, null, callerActivity, accountManagerFuture ->
                    processNewAccount(sourceEmitter, accountManagerFuture), null);
        }
    }

    private static void addNewAccountExplicitlyWithCredentials(final @NonNull AccountManager accountManager,
                                                               final @NonNull Activity callerActivity,
                                                               final @NonNull String username,
                                                               final @NonNull String password,
                                                               final @NonNull ObservableEmitter<Account> sourceEmitter) {
        Logger.d("Adding new account reusing credentials with addAccountExplicitly");
        String accountType;
        accountType = callerActivity.getApplicationContext().getString(R.string.ACCOUNT_MANAGER_TYPE);
        final Account account = new Account(username, accountType);
        accountManager.addAccountExplicitly(account, password, null);
        sourceEmitter.onNext(account);
        sourceEmitter.onComplete();
    }

    private static void processNewAccount(@NonNull ObservableEmitter<Account> sourceEmitter,
                                          @NonNull AccountManagerFuture<Bundle> accountManagerFuture) {
        try {
            final Bundle result = accountManagerFuture.getResult();

            // -1 is the default meaning "no error". Any other value is turned into an exception by
            // processError.
            final int errorCode = result.getInt("ERROR_ID", -1);
            if (errorCode != -1) {
                processError(sourceEmitter, result, errorCode);
            }
            else {
                // If the subscriber has already disposed, the created account is not emitted.
                if (!sourceEmitter.isDisposed()) {
                    final Account account = new Account(
                            result.getString(AccountManager.KEY_ACCOUNT_NAME),
                            result.getString(AccountManager.KEY_ACCOUNT_TYPE));
                    Logger.d("Account was created");
                    sourceEmitter.onNext(account);
                    sourceEmitter.onComplete();
                }
            }
        }
        catch (OperationCanceledException | IOException | AuthenticatorException exp) {
            Logger.e("processNewAccount(): accountManager.addAccount failed to create a new account in the system:" +
                             exp);
            sourceEmitter.onError(exp);
        }
    }

    @NonNull
    private static Observable<AuthenticationCredentials> getExistingAccountAuthToken(@NonNull final AccountManager
                                                                                             accountManager,
                                                                                     @NonNull final Activity callerActivity,
                                                                                     @NonNull final Account account,
                                                                                     @NonNull final String authTokenType) {
        // Each subscription starts its own getAuthToken request.
        return Observable.create(sourceEmitter -> {
            if (!sourceEmitter.isDisposed()) {
                getExistingAccountAuthToken(accountManager, callerActivity, account, authTokenType, sourceEmitter);
            }
        });
    }

    private static void getExistingAccountAuthToken(final @NonNull AccountManager accountManager,
                                                    final @NonNull Activity callerActivity,
                                                    final @NonNull Account account, final @NonNull String authTokenType,
                                                    final @NonNull ObservableEmitter<AuthenticationCredentials> sourceEmitter) {
        Logger.d("getExistingAccountAuthToken");
        try {
            // Passing the activity lets AccountManager start the authenticator's login screen
            // itself when credentials are needed. The callback runs on the main thread.
            accountManager.getAuthToken(account, authTokenType,
                                        null, callerActivity, accountManagerFuture -> {
                        if (!sourceEmitter.isDisposed()) {
                            processReceivedToken(sourceEmitter, accountManagerFuture);
                        }
                    }, null);
        }
        catch (IllegalArgumentException e) {
            // getAuthToken throws IllegalArgumentException synchronously for invalid arguments. It
            // is reported through the observable instead of reaching the subscriber as a throw.
            if (!sourceEmitter.isDisposed()) {
                sourceEmitter.onError(e);
            }
        }
    }

    private static void processReceivedToken(@NonNull ObservableEmitter<AuthenticationCredentials> sourceEmitter,
                                             @NonNull AccountManagerFuture<Bundle> accountManagerFuture) {
        try {
            Logger.d("processReceivedToken() called with: sourceEmitter = [" + sourceEmitter + "], " +
                             "accountManagerFuture = [" + accountManagerFuture + "] - Getting bundle from getAuthToken()");
            final Bundle result = accountManagerFuture.getResult();
            if (!sourceEmitter.isDisposed()) {
                final int errorCode = result.getInt("ERROR_ID", -1);
                if (errorCode != -1) {
                    processError(sourceEmitter, result, errorCode);
                }
                else {
                    final String userName = result.getString(AccountManager.KEY_ACCOUNT_NAME);
                    final String password = result.getString(AccountManager.KEY_PASSWORD);
                    final String authToken = result.getString(AccountManager.KEY_AUTHTOKEN);
                    // A result without KEY_AUTHTOKEN is still emitted, with a null token. Only
                    // this log line distinguishes the two cases.
                    Logger.d(authToken != null ? "SUCCESS!" : "FAIL");
                    final AuthenticationCredentials authenticationCredentials =
                            new AuthenticationCredentials(userName, password, authToken);
                    sourceEmitter.onNext(authenticationCredentials);
                    sourceEmitter.onComplete();
                }
            }
        }
        catch (IllegalArgumentException | IOException | AuthenticatorException | OperationCanceledException e) {
            Logger.e("getExistingAccountAuthToken: accountManager.getAuthToken failed to get a token from the system");
            // An IOException is reported as a ConnectException that keeps the message but not the
            // original cause.
            if (e instanceof IOException) {
                sourceEmitter.onError(new ConnectException(e.getMessage()));
            }
            else {
                Logger.e(e, "Fatal error");
                sourceEmitter.onError(e);
            }
        }
    }

    /**
     * Maps ERROR_ID to an exception: 2 to InvalidCredentialsException, 1 to
     * AuthenticationTokenException, 4 to IOException, 3 to ConnectException, and any other value
     * to Exception. A missing message or cause becomes an empty string.
     */
    private static void processError(@NonNull ObservableEmitter<?> subscriber, Bundle result, int errorCode) {
        String errMsg = result.getString("ERROR_MESSAGE");
        if (errMsg == null) {
            errMsg = "";
        }
        String errCause = result.getString("ERROR_CAUSE");
        if (errCause == null) {
            errCause = "";
        }
        switch (errorCode) {
            case 2:
                subscriber.onError(new InvalidCredentialsException(errMsg));
                break;
            case 1:
                subscriber.onError(new AuthenticationTokenException(errMsg, new Throwable(errCause)));
                break;
            case 4:
                subscriber.onError(new IOException(errMsg, new Throwable(errCause)));
                break;
            case 3:
                subscriber.onError(new ConnectException(errMsg));
                break;
            // -1 emits nothing and leaves the emitter open. Callers only reach this method with
            // other values.
            case -1:
                break;
            default:
                subscriber.onError(new Exception(errMsg, new Throwable(errCause)));
                break;
        }
    }

    /**
     * Performs logout, removing all accounts of the given type.
     *
     * @param context     The application context.
     * @param accountType The account type.
     */
    public static void logout(final @NonNull Context context, final @NonNull String accountType) {
        removeAllAccounts(context, accountType);
    }

    private static void removeAllAccounts(final @NonNull Context context, final @NonNull String accountType) {
        // A null user name matches no account, so every account of the type is removed.
        removeAccounts(context, accountType, null);
    }

    /**
     * Remove all accounts of the requested type, except for the one with the requested username.
     *
     * @param context     the context to get the account manager.
     * @param accountType the account type to delete.
     * @param username    the username of the account to keep or null to remove all accounts.
     */
    public static void removeAccounts(final @NonNull Context context, final @NonNull String accountType,
                                      final @Nullable String username) {
        Logger.d("removeAccounts() called with: context = [" + context + "], accountType = [" + accountType + "], " +
                         "username = [" + username + "]");
        final AccountManager accountManager = AccountManager.get(context.getApplicationContext());

        final Account[] accounts = accountManager.getAccountsByType(accountType);
        for (final Account account : accounts) {
            // An account is kept only when its name equals username ignoring case.
            if (!account.name.equalsIgnoreCase(username)) {
                // removeAccountExplicitly exists from API 22 on. Older versions go through
                // removeAccount and its future.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                    accountManager.removeAccountExplicitly(account);
                }
                else {
                    final AccountManagerFuture<Boolean> booleanAccountManagerFuture =
                            accountManager.removeAccount(account, null, null);
                    // Wait for the removal on a separate thread, bounded by a timeout
                    final Thread removeThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The wait is capped at 1 second. A timeout raises
                                // OperationCanceledException, which is logged as a failed removal.
                                booleanAccountManagerFuture.getResult(1, TimeUnit.SECONDS);
                            }
                            catch (OperationCanceledException | IOException | AuthenticatorException e1) {
                                Logger.e("Failed to remove account " + account.name);
                            }
                        }
                    });
                    removeThread.start();
                    try {
                        // join blocks the caller until the wait ends, so accounts are removed one
                        // after another, up to about 1 second each.
                        removeThread.join();
                    }
                    catch (InterruptedException e) {
                        Logger.e("Interrupted while removing accounts");
                    }
                }
            }
        }
        Logger.d("removeAccounts() number of accounts left on device after removal: " +
                         accountManager.getAccountsByType(accountType).length);

    }

    /**
     * Gets the username of the currently logged in account.
     *
     * @param context the application context.
     * @return the username or null in case there is no currently logged in user.
     */
    @Nullable
    public static String getCurrentUserAccount(final @NonNull Context context) {
        String userName = null;
        String accountType;

        AccountManager accountManager = AccountManager.get(context);
        accountType = context.getString(R.string.ACCOUNT_MANAGER_TYPE);

        final Account[] accounts = accountManager.getAccountsByType(accountType);
        // A name is returned only when exactly one account exists. With 0 or 2 or more the result
        // is null, matching getAuthToken's one-account rule.
        if (accounts.length == 1) {
            userName = accounts[0].name;
        }
        return userName;
    }
}
