/*
 * Holds the login behaviour shared by subclasses by implementing the presenter's view contract. It
 * forwards resume, pause and state saving to mUserActions. It turns presenter callbacks into UI
 * changes such as the progress spinner, button states, field errors and error dialogs. On a
 * successful login, setAuthenticatorResult stores the account with an encrypted password in
 * AccountManager and prepares the result that finish() reports to the
 * AccountAuthenticatorResponse. Subclasses must assign the protected view fields,
 * mInputMethodManager and mUserActions in onCreate before any of these callbacks run.
 */
package com.obsatro.mydrive.authentication.gui.activities;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.obsatro.mydrive.authentication.MyDriveEncryption;
import com.obsatro.mydrive.authentication.gui.AlertDialogFragment;
import com.obsatro.mydrive.authentication.gui.presenters.LoginContract;
import com.obsatro.mydrive.tomtomservices.R;

import java.util.concurrent.TimeUnit;

import nl.sylevia.commons.logging.Logger;
import nl.sylevia.commons.ui.EditTextWithErrorBackground;

/**
 * Base login activity.
 */
public abstract class LoginActivityBase extends AppCompatActivity implements LoginContract.ViewActions {
    /**
     * Key used both in the launching intent's extras and in result intents read by
     * onActivityResult.
     */
    public static final String ARG_ACCOUNT_NAME = "account name";

    /*
     * Enter plain password if you want the input to be prefilled in the password field
     */
    protected static final String ARG_ACCOUNT_PASSWORD = "account password";

    public static final String ARG_ACCOUNT_TYPE = "account type";

    /**
     * Read in getAccountFromIntent; a non-empty value is passed to the presenter as the requested
     * token type.
     */
    public static final String ARG_AUTH_TOKEN_TYPE = "authentication token type";

    /**
     * When true in the launching intent, setAuthenticatorResult always adds the account explicitly
     * instead of only updating its password.
     */
    public static final String ARG_IS_ADDING_NEW_ACCOUNT = "adding new account";

    /*
     * Rotation around the view's center, used for the login progress spinner.
     */
    private final Animation mRotateAnimation = new RotateAnimation(0F, 360F,
            Animation.RELATIVE_TO_SELF, 0.5F,
            Animation.RELATIVE_TO_SELF, 0.5F);

    /**
     * Assigned by the subclass in onCreate; the base methods use these views without null checks,
     * so they must be set before any callback arrives.
     */
    protected EditTextWithErrorBackground mPasswordField;

    protected EditTextWithErrorBackground mEmailField;

    protected Button mLoginButton;

    protected Button mCreateAccountButton;

    protected View mLoginEntryGroup;

    protected View mLoginProgressGroup;

    protected View mLoginProgress;

    /**
     * Must be set by the subclass in onCreate, because onResume, onPause and onSaveInstanceState
     * call it unconditionally.
     */
    protected LoginContract.UserActions mUserActions;

    protected InputMethodManager mInputMethodManager;

    /**
     * Request code for the create-account screen; only a result with this code and RESULT_OK tells
     * the presenter that a new account was created.
     */
    protected static final int CREATE_ACCOUNT_CODE = 1;

    /*
     * Set when this activity was started using the AndroidAccount system
     */
    protected AccountAuthenticatorResponse mAccountAuthenticatorResponse;

    /**
     * Non-null only after setAuthenticatorResult has run; finish() uses it to choose between
     * reporting success and reporting cancellation.
     */
    private Bundle mResultBundle;

    /**
     * Acts only when a field loses focus, pushing that field's text to the presenter; focus
     * changes on any other view are ignored.
     */
    protected final View.OnFocusChangeListener mOnFocusChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(final View v, final boolean hasFocus) {
            if (!hasFocus) {
                final int viewId = v.getId();
                if (viewId == R.id.et_login_email) {
                    hideKeyboard();
                    mUserActions.enterEmail(mEmailField.getText().toString());
                } else if (viewId == R.id.et_login_password) {
                    hideKeyboard();
                    mUserActions.enterPassword(mPasswordField.getText().toString(), true);
                }
            }
        }
    };

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result without an intent leaves the fields and the presenter untouched.
        if (data == null) {
            return;
        }

        // Missing extras become empty strings, so a returned intent without them clears both
        // fields. The fields and the presenter are updated whatever the request and result codes
        // are.
        final String email = data.getStringExtra(ARG_ACCOUNT_NAME) == null ? ""
                : data.getStringExtra(ARG_ACCOUNT_NAME);

        final String password = data.getStringExtra(ARG_ACCOUNT_PASSWORD) == null ? ""
                : data.getStringExtra(ARG_ACCOUNT_PASSWORD);

        mEmailField.setText(email);
        mPasswordField.setText(password);

        mUserActions.enterEmail(email);
        mUserActions.enterPassword(password, true);

        // Only a successful create-account result triggers createdAccountReceived; for example,
        // RESULT_CANCELED with data still refills the fields but skips this call.
        if (requestCode == CREATE_ACCOUNT_CODE) {
            if (resultCode == RESULT_OK) {
                mUserActions.createdAccountReceived();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUserActions.resume();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // The presenter adds its own state and returns the bundle that super then saves into.
        final Bundle saveInstanceState = mUserActions.saveInstanceState(outState);
        super.onSaveInstanceState(saveInstanceState);
    }

    @Override
    protected void onPause() {
        // The presenter is paused before the framework pause, mirroring onResume, where it resumes
        // after the framework call.
        mUserActions.pause();
        super.onPause();
    }

    @Override
    public void setAuthenticatorResult(@NonNull final String accountType,
                                       @NonNull final String authTokenType,
                                       @NonNull final String email,
                                       @NonNull final String password,
                                       @NonNull final String userToken) {
        final Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, email);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
        result.putString(AccountManager.KEY_AUTHENTICATOR_TYPES, authTokenType);
        result.putString(AccountManager.KEY_AUTHTOKEN, userToken);

        final Account account = new Account(email, accountType);
        final AccountManager accountManager = AccountManager.get(getApplicationContext());

        // The password is encrypted before it reaches AccountManager.
        final String encrPassword = MyDriveEncryption.getEncryptedPassword(this, password);

        // The account is added when the intent asks for it or when no account of this type exists
        // yet. For example, with the flag absent and one existing account, only setPassword runs,
        // and no auth token is stored in that branch.
        if (getIntent().getBooleanExtra(ARG_IS_ADDING_NEW_ACCOUNT, false)
                || accountManager.getAccountsByType(accountType).length == 0) {
            Logger.d("finishLogin > addAccountExplicitly for token type " + authTokenType);
            accountManager.addAccountExplicitly(account, encrPassword, null);
            accountManager.setAuthToken(account, "NavCloud", userToken);
        } else {
            Logger.d("finishLogin > setPassword for token type " + authTokenType);
            accountManager.setPassword(account, encrPassword);
        }

        // The result is kept for finish() to report, and is also returned as the activity result
        // extras.
        mResultBundle = result;
        final Intent intent = new Intent();
        intent.putExtras(result);
        setResult(RESULT_OK, intent);
    }

    @Override
    public void finish() {
        // The spinner is stopped so no animation keeps running after the activity closes.
        stopSpinnerAnimation();

        // The authenticator response gets exactly one report: the result bundle if login
        // completed, otherwise a canceled error. Nulling it prevents a second report if finish
        // runs again.
        if (mAccountAuthenticatorResponse != null) {
            if (mResultBundle != null) {
                mAccountAuthenticatorResponse.onResult(mResultBundle);
            } else {
                mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            mAccountAuthenticatorResponse = null;
        }
        super.finish();
        // Zero animation ids disable the exit transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public void showLoggingIn() {
        mLoginEntryGroup.setVisibility(View.GONE);
        mLoginProgressGroup.setVisibility(View.VISIBLE);
        startSpinnerAnimation();
    }

    @Override
    public void showLoginEntry() {
        mLoginEntryGroup.setVisibility(View.VISIBLE);
        mLoginProgressGroup.setVisibility(View.GONE);
        stopSpinnerAnimation();
    }

    private void startSpinnerAnimation() {
        // Repeats indefinitely at one full turn per 1000 ms until stopSpinnerAnimation clears it.
        mRotateAnimation.setRepeatCount(Animation.INFINITE);
        mRotateAnimation.setDuration(TimeUnit.SECONDS.toMillis(1));
        mLoginProgress.startAnimation(mRotateAnimation);
    }

    private void stopSpinnerAnimation() {
        mLoginProgress.clearAnimation();
    }

    /**
     * Shows an alert dialog to notify user about an error.
     *
     * @param messageId The message to display as the body of the dialog.
     * @param buttonId  The dismiss button text to display.
     */
    private void showDialog(final int messageId,
                            final int buttonId) {
        // Added through a transaction committed with state loss allowed, so it can be shown even
        // after state has been saved, but it may not be restored afterwards.
        final AlertDialogFragment dialog = AlertDialogFragment.newInstance(messageId, buttonId);
        dialog.setCancelable(true);
        getSupportFragmentManager()
                .beginTransaction()
                .add(dialog, null)
                .commitAllowingStateLoss();
    }

    /**
     * Shows an alert dialog to notify user about an error.
     *
     * @param titleId The title to display for the dialog.
     * @param messageId The message to display as the body of the dialog.
     * @param buttonId  The dismiss button text to display.
     */
    private void showDialog(final int titleId,
                           final int messageId,
                           final int buttonId) {
        // Shown with DialogFragment.show, which uses a regular commit, unlike the two-argument
        // variant.
        final AlertDialogFragment dialog = AlertDialogFragment.newInstance(titleId, messageId, buttonId);
        dialog.show(getSupportFragmentManager(), null);
    }
    
    @Override
    public void showUnableToLogin(final int errorType) {
        // Every reason uses the same title and OK button, and only the message differs; any
        // unrecognised code falls to the generic tt_mobile_error10 message.
        switch (errorType) {
            case LoginContract.ViewActions.REASON_NO_INTERNET:
                showDialog(R.string.tt_mobile_error_title,
                        R.string.tt_mobile_error1,
                        R.string.tt_mobile_alert_dialog_button_ok);
                break;
            case LoginContract.ViewActions.INVALID_EMAIL_OR_PASSWORD:
                showDialog(R.string.tt_mobile_error_title,
                        R.string.tt_mobile_error8,
                        R.string.tt_mobile_alert_dialog_button_ok);
                break;
            case LoginContract.ViewActions.TOMTOM_SERVER_ERROR:
                showDialog(R.string.tt_mobile_error_title,
                        R.string.tt_mobile_error2,
                        R.string.tt_mobile_alert_dialog_button_ok);
                break;
            default:
                showDialog(R.string.tt_mobile_error_title,
                        R.string.tt_mobile_error10,
                        R.string.tt_mobile_alert_dialog_button_ok);
                break;
        }

    }

    @Override
    public void enableLoginButton() {
        mLoginButton.setEnabled(true);
    }

    @Override
    public void disableLoginButton() {
        mLoginButton.setEnabled(false);
    }

    @Override
    public void enableCreateAccountButton() {
        mCreateAccountButton.setEnabled(true);
    }

    @Override
    public void disableCreateAccountButton() {
        mCreateAccountButton.setEnabled(false);
    }

    @Override
    public void setPasswordError(final boolean focus) {
        // The field is always marked in error; the focus flag only decides whether the dialog
        // appears as well.
        mPasswordField.setError();
        if (focus) {
            showDialog(R.string.tt_mobile_error6, R.string.tt_mobile_button_ok);
        }
    }

    @Override
    public void clearPasswordError() {
        mPasswordField.clearError();
    }

    @Override
    public void setEmailError() {
        mEmailField.setError();
        // Unlike the password error, the email error always shows a dialog.
        showDialog(R.string.tt_mobile_error4, R.string.tt_mobile_button_ok);
    }

    @Override
    public void clearEmailError() {
        mEmailField.setError(null);
    }

    @Override
    public void dismiss() {
        finish();
    }

    /**
     * Get the account details from the {@link Intent}.
     */
    protected void getAccountFromIntent() {
        // Empty or missing values are skipped so they don't overwrite the fields or the
        // presenter's defaults. Setting field text fires any watchers the subclass attached, so
        // mUserActions must already exist.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            final String email = extras.getString(ARG_ACCOUNT_NAME);
            final String password = extras.getString(ARG_ACCOUNT_PASSWORD);
            if (!TextUtils.isEmpty(email)) {
                mEmailField.setText(email);
                mUserActions.enterEmail(email);
            }
            if (!TextUtils.isEmpty(password)) {
                mPasswordField.setText(password);
                mUserActions.enterPassword(password, true);
            }

            // Account type and token type are read only when the intent has an extras bundle at
            // all.
            final String accountType = getIntent().getStringExtra(ARG_ACCOUNT_TYPE);
            if (!TextUtils.isEmpty(accountType)) {
                mUserActions.setAccountType(accountType);
            }
            final String authTokenType = getIntent().getStringExtra(ARG_AUTH_TOKEN_TYPE);
            if (!TextUtils.isEmpty(authTokenType)) {
                mUserActions.setAuthTokenType(authTokenType);
                Logger.d("LoginActivity.getAccountFromIntent() -> Login requested for token type: " + authTokenType);
            }

        }
    }

    protected void hideKeyboard() {
        final View currentFocus = getCurrentFocus();
        // With nothing focused there is no window token to hide the keyboard from, so nothing
        // happens.
        if (currentFocus != null) {
            mInputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }

    }

    protected void handleFocus() {
        final View currentFocus = getCurrentFocus();
        if (null != currentFocus) {
            // Replays a focus-loss event for the focused view without moving focus, so its text is
            // pushed to the presenter and the keyboard is hidden.
            mOnFocusChange.onFocusChange(currentFocus, false);
        }
    }

}
