/*
 * Builds the concrete login screen on top of LoginActivityBase. It inflates the layout and binds
 * the email, password, button and progress views into the base-class fields. Every click, text
 * change, focus loss and editor action is routed to the LoginPresenter held in mUserActions. The
 * presenter answers through the view methods here and in the base class, such as opening the
 * create-account screen or clearing a field. onCreate must bind the views before it creates the
 * presenter, and must create the presenter before it reads the launching intent.
 */
package com.obsatro.mydrive.authentication.gui.activities;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obsatro.mydrive.authentication.gui.presenters.LoginPresenter;
import com.obsatro.mydrive.tomtomservices.R;

/**
 * Activity that shows the login screen.
 */
public class LoginActivity extends LoginActivityBase {
    /**
     * Visible only while the email field has text; mEmailTextWatcher toggles it and
     * clearEmailField hides it again.
     */
    private ImageButton mClearEmailButton;

    private ImageButton mClearPasswordButton;

    /**
     * One listener serves every clickable view on the screen; the view id picks the presenter
     * call, and any other view is only logged.
     */
    private final View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final int viewId = v.getId();

            if (viewId == R.id.btn_login_login) {
                mUserActions.loginButtonClicked();
            } else if (viewId == R.id.btn_login_create) {
                mUserActions.createAccountButtonClicked();
            } else if (viewId == R.id.tv_forgot_password) {
                mUserActions.forgotPasswordClicked();
            } else if (viewId == R.id.tv_your_information) {
                mUserActions.yourInformationAndPrivacyClicked();
            } else if (viewId == R.id.ib_login_delete_query) {
                mUserActions.clearEmailClicked();
            } else if (viewId == R.id.ib_password_delete_query) {
                mUserActions.clearPasswordClicked();
            } else {
                Log.d("", "Unknown view " + v + " in onClick");
            }
        }
    };


    private final TextWatcher mEmailTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                      final int after) { // empty implementation
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before,
                                  final int count) { // empty implementation
        }

        // Runs after every edit, including programmatic setText calls from clearEmailField and
        // getAccountFromIntent, so the presenter validates those values too; mUserActions must
        // therefore be assigned before any text is set.
        @Override
        public void afterTextChanged(final Editable s) {
            // Zero-length text hides the clear button; for example, deleting the last character of
            // "a" leaves length 0 and the button becomes GONE.
            mClearEmailButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            mUserActions.validateEmail(s.toString());
        }
    };

    private final TextWatcher mPasswordTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                      final int after) { // empty implementation
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before,
                                  final int count) { // empty implementation
        }

        @Override
        public void afterTextChanged(final Editable s) {
            // Same rule as the email watcher: the button shows only for non-empty text, and the
            // presenter validates the password after each change.
            mClearPasswordButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            mUserActions.validatePassword(s.toString());
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_layout);

        mEmailField = findViewById(R.id.et_login_email);
        // When the field loses focus, the shared base-class listener pushes its text to the
        // presenter and hides the keyboard.
        mEmailField.setOnFocusChangeListener(mOnFocusChange);

        mEmailField.addTextChangedListener(mEmailTextWatcher);

        mClearEmailButton = findViewById(R.id.ib_login_delete_query);
        mClearEmailButton.setOnClickListener(mOnClick);

        mPasswordField = findViewById(R.id.et_login_password);

        mPasswordField.setOnFocusChangeListener(mOnFocusChange);

        mPasswordField.addTextChangedListener(mPasswordTextWatcher);

        // Any editor action submits, whatever its actionId. The current password is pushed first
        // so the presenter sees the latest text, then the keyboard is hidden and login runs;
        // returning true consumes the action.
        mPasswordField.setOnEditorActionListener((final TextView view, final int actionId,
                                                 final KeyEvent event) -> {
            mUserActions.enterPassword(mPasswordField.getText().toString(), true);
            hideKeyboard();
            mUserActions.loginButtonClicked();
            return true;
        });
        mClearPasswordButton = findViewById(R.id.ib_password_delete_query);
        mClearPasswordButton.setOnClickListener(mOnClick);

        final TextView forgotPassword = findViewById(R.id.tv_forgot_password);
        forgotPassword.setOnClickListener(mOnClick);

        final TextView yourInformationAndPrivacy = findViewById(R.id.tv_your_information);
        yourInformationAndPrivacy.setOnClickListener(mOnClick);

        mLoginButton = findViewById(R.id.btn_login_login);
        mLoginButton.setOnClickListener(mOnClick);

        mCreateAccountButton = findViewById(R.id.btn_login_create);
        mCreateAccountButton.setOnClickListener(mOnClick);

        mLoginEntryGroup = findViewById(R.id.vg_logging);
        mLoginProgressGroup = findViewById(R.id.vg_login_in_progress_group);
        mLoginProgress = findViewById(R.id.iv_login_in_progress);

        // Present only when the Android account system started this screen; finish() in the base
        // class reports the outcome to it.
        mAccountAuthenticatorResponse =
                getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);

        if (mAccountAuthenticatorResponse != null) {
            // Tells the AccountManager that this activity is still handling the request.
            mAccountAuthenticatorResponse.onRequestContinued();
        }

        final View main = findViewById(R.id.fl_login);
        // Tapping the background commits the focused field's text through handleFocus.
        main.setOnClickListener(v -> handleFocus());

        mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // The presenter is created after every view is bound and before getAccountFromIntent. That
        // method sets field text, which fires the watchers, and also calls the presenter directly.
        // Saved state is restored last.
        mUserActions = new LoginPresenter(this, this);
        getAccountFromIntent();
        mUserActions.restoreInstanceState(savedInstanceState);
    }

    @Override
    public void goToCreateAccountScreen(@NonNull final String email,
                                        @NonNull final String password,
                                        @NonNull final String accountType) {
        // The typed email and password are handed over as extras. The created account's details
        // come back through onActivityResult under CREATE_ACCOUNT_CODE.
        final Intent createAccountIntent = new Intent(this, CreateAccountActivity.class);
        createAccountIntent.putExtra(ARG_ACCOUNT_NAME, email);
        createAccountIntent.putExtra(ARG_ACCOUNT_PASSWORD, password);
        createAccountIntent.putExtra(ARG_ACCOUNT_TYPE, accountType);
        startActivityForResult(createAccountIntent, CREATE_ACCOUNT_CODE);
    }

    @Override
    public void openInformationAndPrivacyScreen() {
        // An implicit intent, handled by whichever activity declares this action.
        final Intent startInformationAndPrivacy = new Intent(
                "com.obsatro.mydrive.intent.action.SHOW_INFORMATION_AND_PRIVACY_SCREEN");
        startActivity(startInformationAndPrivacy);
    }

    @Override
    public void clearEmailField() {
        // setText fires mEmailTextWatcher, so the presenter also validates the now-empty email;
        // the explicit GONE matches what the watcher already does.
        mEmailField.setText("");
        mClearEmailButton.setVisibility(View.GONE);
    }

    @Override
    public void clearPasswordField() {
        mPasswordField.setText("");
        mClearPasswordButton.setVisibility(View.GONE);
    }
}
