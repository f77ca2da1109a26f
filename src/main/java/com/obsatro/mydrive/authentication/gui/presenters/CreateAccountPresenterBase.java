/*
 * Holds the email, password and account-type handling shared by create-account presenters, leaving
 * the request itself to subclasses through createAccount and accountCreationOnError. Each field
 * update stores the value and then calls updateCreateButtonState, which asks the overridable
 * allFieldsOk, so fields a subclass adds to that check also drive the button.
 * mAccountCreationInProgress and mAccountCreationSubscription are shared with the subclass: it
 * sets the flag and the disposable, and this class reads them in backPressed and pause.
 */
package com.obsatro.mydrive.authentication.gui.presenters;

import android.content.Context;
import android.support.annotation.NonNull;

import com.obsatro.mydrive.authentication.AuthenticatorController;
import com.obsatro.mydrive.authentication.businessLogic.AuthenticatorManager;
import com.obsatro.mydrive.authentication.businessLogic.Validator;
import com.obsatro.mydrive.authentication.network.model.TTResponse;

import io.reactivex.disposables.Disposable;

import nl.sylevia.commons.logging.Logger;

public abstract class CreateAccountPresenterBase implements CreateAccountContract.UserActions {
    protected static final String ARG_LOADING_SPINNER_STATE = "loading spinner state";
    protected final CreateAccountContract.ViewActions mViewActions;
    protected final Context mContext;
    protected String mEmail = "";
    protected String mPassword = "";
    protected String mAccountType = "";
    protected boolean mAccountCreationInProgress;
    protected Disposable mAccountCreationSubscription;

    protected CreateAccountPresenterBase(@NonNull Context context, @NonNull CreateAccountContract.ViewActions viewActions) {
        mViewActions = viewActions;
        mContext = context;
        // Starts disabled because no field holds a value yet.
        mViewActions.disableCreateButton();
    }

    @Override
    public void resume() {
        // Restarts the request when AuthenticatorManager still reports a cached create-account
        // call, such as after pause disposed the subscription mid-request.
        if (AuthenticatorManager.isCreateAccountCached()) {
            createAccount();
        }
    }

    @Override
    public void pause() {
        if (mAccountCreationSubscription != null) {
            mAccountCreationSubscription.dispose();
        }
    }

    /**
     * Unlike enterEmail, this only stores the lower-cased email and refreshes the button, without
     * setting or clearing the field error.
     */
    @Override
    public void validateEmail(@NonNull String email) {
        mEmail = email.toLowerCase();
        updateCreateButtonState();
    }

    @Override
    public void validatePassword(@NonNull String password) {
        mPassword = password;
        updateCreateButtonState();
    }

    @Override
    public void setAccountType(@NonNull String accountType) {
        mAccountType = accountType;
    }

    @Override
    public void enterEmail(@NonNull String email) {
        mEmail = email.toLowerCase();
        validateEmail();
        updateCreateButtonState();
    }

    @Override
    public void enterPassword(@NonNull String password) {
        mPassword = password;
        validatePassword();
        updateCreateButtonState();
    }

    @Override
    public void createAccountButtonClicked() {
        if (allFieldsOk()) {
            mViewActions.showCreateAccountProgress();
            createAccount();
        } else {
            // Email is checked first and the password only if the email passes, so a click marks
            // at most one field with an error.
            if (validateEmail()) {
                if (!validatePassword()) {
                    Logger.d("CreateAccountPresenter, validatePassword() failed");
                }
            } else {
                Logger.d("CreateAccountPresenter, validateEmail() failed");
            }
        }
    }

    @Override
    public void backPressed() {
        // Ignored while a request is running; otherwise the cached request is dropped and the view
        // gets a failed result with the current email and password.
        if (!mAccountCreationInProgress) {
            AuthenticatorManager.invalidateCreateAccountCache();
            mViewActions.returnResult(mEmail, mPassword, false);
        }
    }

    protected boolean allFieldsOk() {
        final boolean allFieldsOk =
                !mEmail.isEmpty()
                        && Validator.isValidPassword(mPassword)
                        && Validator.isValidEmailAddress(mEmail);
        return allFieldsOk;
    }

    protected void updateCreateButtonState() {
        if (allFieldsOk()) {
            mViewActions.enableCreateButton();
        } else {
            mViewActions.disableCreateButton();
        }
    }

    protected void accountSucessfullyCreated(TTResponse ttProfile) {
        Logger.d("Account created successfully with user filled credentials");
        AuthenticatorController.removeAccounts(mContext, mAccountType, mEmail);
        mViewActions.returnResult(mEmail, mPassword, true);
        AuthenticatorManager.invalidateCreateAccountCache();
        mAccountCreationInProgress = false;
    }

    private boolean validateEmail() {
        boolean valid;
        if (!Validator.isValidEmailAddress(mEmail)) {
            mViewActions.disableCreateButton();
            // An empty email disables the button without marking the field, so an untouched form
            // shows no error.
            if (!mEmail.isEmpty()) {
                mViewActions.setEmailError();
            }
            valid = false;
        } else {
            mViewActions.clearEmailError();
            valid = true;
        }
        return valid;
    }

    private boolean validatePassword() {
        boolean valid = true;
        if (!Validator.isValidPassword(mPassword)) {
            mViewActions.disableCreateButton();
            if (!mPassword.isEmpty()) {
                mViewActions.setPasswordError();
            }
            valid = false;
        } else {
            mViewActions.clearPasswordError();
        }
        return valid;
    }

    protected abstract void createAccount();

    protected abstract void accountCreationOnError(Throwable throwable);
}
