/*
 * Runs the login screen. The view reports the email, password, account type and token type, and
 * the presenter stores them. It keeps the login button enabled only while the email is non-empty
 * and the password passes the validator. The login request starts on an I/O scheduler, its success
 * steps run on a computation scheduler, and the final result reaches the view on the Android main
 * thread. Any failure is mapped to an error code and sends the view back to the entry form. Login
 * and pause share one Disposable, so pausing stops any further callbacks from a request still in
 * flight. Resume starts a login on its own when the manager reports a cached login.
 */
package com.obsatro.mydrive.authentication.gui.presenters;

import android.content.Context;
import android.support.annotation.NonNull;

import com.obsatro.mydrive.authentication.AuthenticatorController;
import com.obsatro.mydrive.authentication.businessLogic.AuthenticatorManager;
import com.obsatro.mydrive.authentication.businessLogic.Validator;
import com.obsatro.mydrive.authentication.model.InvalidCredentialsException;
import com.obsatro.mydrive.authentication.model.TTServicesServerErrorException;
import com.obsatro.mydrive.authentication.model.TTUpdateServicesServerErrorException;
import com.obsatro.navcloud.client.CredentialException;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.InterruptedIOException;

import nl.sylevia.commons.logging.Logger;

/**
 * Presenter for login screen. Contains all application logic for login screen.
 */
public abstract class LoginPresenterBase implements LoginContract.UserActions {

    protected final Context mContext;

    @NonNull
    protected final LoginContract.ViewActions mViewActions;

    @NonNull
    protected String mEmail = "";

    @NonNull
    protected String mPassword = "";

    @NonNull
    protected String mAccountType = "";

    @NonNull
    protected String mAuthTokenType = "";

    /**
     * Holds only the most recent login chain; a new login call overwrites it without disposing the
     * previous one.
     */
    private Disposable mLoginSubscription;

    /**
     * The view must be ready to take calls here. It starts on the entry form with login disabled,
     * because the email and password are still empty.
     */
    protected LoginPresenterBase(Context context, @NonNull LoginContract.ViewActions view) {
        mContext = context;
        mViewActions = view;
        mViewActions.showLoginEntry();
        mViewActions.disableLoginButton();
        mViewActions.enableCreateAccountButton();
    }

    @Override
    public void resume() {
        // The login uses whatever the fields hold at this point, which is empty strings if the
        // user has entered nothing yet.
        if (AuthenticatorManager.isLoginCached()) {
            login();
        }
    }

    @Override
    public void pause() {
        // Null until the first login call, so pausing before any login does nothing.
        if (mLoginSubscription != null) {
            mLoginSubscription.dispose();
        }
    }

    @Override
    public void setAccountType(@NonNull String accountType) {
        mAccountType = accountType;
    }

    @Override
    public void setAuthTokenType(@NonNull String authTokenType) {
        mAuthTokenType = authTokenType;
    }

    @Override
    public void enterEmail(@NonNull String email) {
        mEmail = email.toLowerCase().trim();
        // This path can show or clear the email error and can disable the button, but it never
        // enables the button; only checkLoginButtonState enables it.
        validateEmail();
    }

    @Override
    public void validateEmail(@NonNull String email) {
        // Stores the email without showing an error. Any non-empty text counts for the button,
        // whatever its format.
        mEmail = email.toLowerCase().trim();
        checkLoginButtonState();
    }

    @Override
    public void enterPassword(String password, boolean showErrorDialog) {
        // The password is kept exactly as typed, without trimming or changing case.
        mPassword = password;
        validatePassword(showErrorDialog);
        checkLoginButtonState();
    }

    @Override
    public void validatePassword(@NonNull String password) {
        mPassword = password;
        checkLoginButtonState();
    }

    /**
     * Returns false for both empty and malformed emails. The error is shown only for non-empty
     * text, so a blank field is not flagged.
     */
    protected boolean validateEmail() {
        if (!Validator.isValidEmailAddress(mEmail)) {
            mViewActions.disableLoginButton();

            if (!mEmail.isEmpty()) {
                mViewActions.setEmailError();
                return false;
            }
            return false;
        }

        mViewActions.clearEmailError();
        return true;
    }

    /**
     * Same rule as the email check; showErrorDialog is passed to the view to choose how the error
     * is shown.
     */
    protected boolean validatePassword(boolean showErrorDialog) {
        if (!Validator.isValidPassword(mPassword)) {
            mViewActions.disableLoginButton();

            if (!mPassword.isEmpty()) {
                mViewActions.setPasswordError(showErrorDialog);
                return false;
            }
            return false;
        }

        mViewActions.clearPasswordError();
        return true;
    }

    protected void login() {
        mViewActions.showLoggingIn();
        final Context context = mContext.getApplicationContext();
        // getLoginRequest delivers on the main thread, and the chain then moves to a computation
        // scheduler so the account removal does not run on the UI thread.
        mLoginSubscription = getLoginRequest(context)
                .observeOn(Schedulers.computation())
                .doOnNext(token -> {
                    Logger.d("Logged in with user filled credentials");
                    // Removes the existing accounts for this type and email before the view is
                    // given the new credentials and token.
                    AuthenticatorController.removeAccounts(mContext, mAccountType, mEmail);
                    mViewActions.setAuthenticatorResult(mAccountType, mAuthTokenType, mEmail,
                            mPassword, token);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(token -> {
                    // Clearing the cache after success means a later resume does not start another
                    // login.
                    mViewActions.dismiss();
                    AuthenticatorManager.invalidateLoginCache();
                }, throwable -> {

                    Logger.e("Error login in from LoginPresenter:" + throwable.getMessage());
                    throwable.printStackTrace();

                    // Map the failure to an error code shown by the view
                    if (throwable instanceof InvalidCredentialsException ||
                            throwable instanceof CredentialException) {
                        mViewActions.showUnableToLogin(LoginContract.ViewActions.INVALID_EMAIL_OR_PASSWORD);
                    } else if (throwable instanceof TTServicesServerErrorException) {
                        mViewActions.showUnableToLogin(LoginContract.ViewActions.TOMTOM_SERVER_ERROR);
                    } else if (throwable instanceof InterruptedIOException) {
                        // This test must come before the IOException test, because
                        // InterruptedIOException is a subclass of it and would otherwise be
                        // reported as no internet.
                        mViewActions.showUnableToLogin(LoginContract.ViewActions.GENERIC_ERROR);
                    } else if (throwable instanceof IOException) {
                        mViewActions.showUnableToLogin(LoginContract.ViewActions.REASON_NO_INTERNET);
                    } else if (throwable instanceof TTUpdateServicesServerErrorException) {
                        // Server is being updated
                        mViewActions.showUnableToLogin(LoginContract.ViewActions.TOMTOM_UPDATE_ERROR);
                    } else {
                        mViewActions.showUnableToLogin(LoginContract.ViewActions.GENERIC_ERROR);
                    }
                    // The cache is cleared on failure too, so resume will not retry automatically
                    // with the same input.
                    AuthenticatorManager.invalidateLoginCache();
                    mViewActions.showLoginEntry();
                });
    }

    /**
     * Subclasses may override this to supply a different token source; login needs it to emit a
     * single token String.
     */
    protected Observable<String> getLoginRequest(Context context) {
        return AuthenticatorManager.getLoginObservable(context, mAuthTokenType, mEmail, mPassword)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private void checkLoginButtonState() {
        // Example: email "a" with a password the validator accepts enables the button, because
        // only the password is format-checked here.
        if (!mEmail.isEmpty() && Validator.isValidPassword(mPassword)) {
            mViewActions.enableLoginButton();
        } else {
            mViewActions.disableLoginButton();
        }
    }
}
