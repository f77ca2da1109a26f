/*
 * Collects an e-mail address and a password, lets the user submit them, and reflects the outcome
 * reported by CreateAccountViewModel. Input is checked with Validator when a field loses focus and
 * again on submit. Only input that passes is handed to the view model, which answers through the
 * Callback methods; these show error dialogs and show or hide a progress overlay. The view model
 * lives from onCreate to onDestroy and is bound in onResume and unbound in onPause. The host
 * activity must implement NavCloudHelper.Callback and ActionBarController, and a successful
 * creation is forwarded to it.
 */
package com.obsatro.mydrive.tomtomservices.gui.loginassociation.createaccount;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.obsatro.commons.animation.RotateAnimation;
import com.obsatro.mydrive.commons.ActionBarController;
import com.obsatro.mydrive.commons.components.TTFragment;
import com.obsatro.mydrive.tomtomservices.R;
import com.obsatro.mydrive.tomtomservices.gui.Validator;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.navcloud.client.domain.PrivacyAgreement;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;
import nl.sylevia.commons.ui.EditTextWithErrorBackground;

/**
 * Fragment offering the steps of creating a new AppAccount.
 */
@Log(tag = "CreateAccountFragment")
public class CreateAccountFragment extends TTFragment
        implements
            CreateAccountViewModel.Callback,
            View.OnFocusChangeListener,
            View.OnClickListener,
            TextWatcher {

    /**
     * Argument key: when present, its string pre-fills the e-mail field in onCreateView.
     */
    public static final String ARG_KEY_EMAIL = "email";

    private EditTextWithErrorBackground mEmail;
    private EditTextWithErrorBackground mPassword;
    private Button                      mCreateButton;

    private CreateAccountViewModel      mViewModel;
    /**
     * Re-entrancy guard: while one focus event is being handled, any nested focus event is dropped
     * instead of processed.
     */
    private boolean                     isFocusChanging = false;

    private View                        mLoadingProgress;
    private View                        mLoadingProgressViewGroup;

    private InputMethodManager          mInputMethodManager;

    private ActionBarController         mActionBarController;
    private NavCloudHelper.Callback     mNavCloudHelperCallback;

    @Override
    public void onAttach( final Activity activity) {
        super.onAttach(activity);

        // Both casts fail fast at attach time, rethrowing with a message that names the interface
        // the activity lacks.
        try{
            mNavCloudHelperCallback = (NavCloudHelper.Callback) activity;
        } catch( final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Callback");
        }

        try{
            mActionBarController = (ActionBarController) activity;
        } catch( final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ActionBarController");
        }
    }

    @Override
    public void onCreate( final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than in onCreateView, so it outlives view re-creation until
        // onDestroy.
        mViewModel = new CreateAccountViewModel(getActivity());
    }

    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View fragmentView = inflater.inflate(R.layout.fragment_create_account, container, false);

        mCreateButton = (Button) fragmentView.findViewById(R.id.btn_create_account);
        mCreateButton.setOnClickListener( this);

        mEmail = (EditTextWithErrorBackground) fragmentView.findViewById(R.id.et_create_account_email);
        mEmail.setOnFocusChangeListener( this);
        mEmail.addTextChangedListener( this);

        mPassword = (EditTextWithErrorBackground) fragmentView.findViewById(R.id.et_create_account_password);
        mPassword.setOnFocusChangeListener( this);
        mPassword.addTextChangedListener( this);
        // The keyboard's Done action reuses the button path. It calls onClick directly, so it runs
        // even while the button is disabled; createAccount still validates.
        mPassword.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction( final TextView v, final int actionId, final KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    onClick( mCreateButton);
                }
                // Returns true for every editor action, not only Done, so all of them are
                // consumed.
                return true;
            }
        });

        mLoadingProgressViewGroup = fragmentView.findViewById(R.id.vg_create_account_creating_in_progress_group);
        mLoadingProgress = fragmentView.findViewById(R.id.iv_create_account_creating_in_progress);
        // Starts with the overlay hidden and no spinner animation running.
        stopCreatingAccountVisualization();

        // Arguments may be null when the fragment was created without a bundle.
        if ((getArguments() != null) && getArguments().containsKey(ARG_KEY_EMAIL)) {
            mEmail.setText(getArguments().getString(ARG_KEY_EMAIL));
        }

        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Setting the text above already fires onTextChanged. This call covers the case where no
        // e-mail was passed in.
        updateCreateButtonEnabledState();
        mActionBarController.setTitle(getResources().getString(R.string.tt_mobile_title_create_account));

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // If a login has already happened by the time the screen resumes, this screen is left by
        // popping it off the back stack.
        if (NavCloudHelper.getInstance(getActivity()).isLoggedIn()) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
        // Binding lets the view model replay a state that arrived while unbound.
        mViewModel.bind(this);
    }

    @Override
    public void onPause()
    {
        // Unbinding first stops view-model callbacks from reaching this fragment while paused.
        mViewModel.unbind();
        hideKeyboard();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // destroy unregisters the view model's event-bus subscriber; the field is cleared
        // afterwards.
        mViewModel.destroy();
        mViewModel = null;
        super.onDestroy();
    }

    private void stopCreatingAccountVisualization() {
        mLoadingProgressViewGroup.setVisibility(View.GONE);
        stopSpinnerAnimation();
    }

    private void startCreatingAccountVisualization() {
        mLoadingProgressViewGroup.setVisibility(View.VISIBLE);
        startSpinnerAnimation();
    }

    private void startSpinnerAnimation() {
        mLoadingProgress.startAnimation(RotateAnimation.generate());
    }

    private void stopSpinnerAnimation() {
        mLoadingProgress.clearAnimation();
    }

    @Override
    public void onFocusChange( final View view, final boolean hasFocus) {
        if (!isFocusChanging) {
            isFocusChanging = true;

            // On leaving the e-mail field with "user@", the check fails because a domain part is
            // required, so the error background and dialog appear. Re-entering the field clears
            // the error only once the text is valid.
            final int viewId = view.getId();
            if (viewId == R.id.et_create_account_email) {
                if (hasFocus) {
                    if (Validator.isValidEmailAddress(mEmail.getText().toString())) {
                        mEmail.clearError();
                    }
                } else {
                    if (!Validator.isValidEmailAddress(mEmail.getText().toString())) {
                        displayInvalidEmailAddress();
                    } else {
                        mEmail.clearError();
                    }
                }
            } else if (viewId == R.id.et_create_account_password) {
                if (hasFocus) {
                    // Focusing the password while the e-mail is invalid moves the selected state,
                    // not focus, back to the e-mail field.
                    if (!Validator.isValidEmailAddress(mEmail.getText().toString())) {
                        mPassword.setSelected(false);
                        mEmail.setSelected(true);
                    } else if (Validator.isValidPassword(mPassword.getText().toString())) {
                        mPassword.clearError();
                    }
                } else {
                    // Leaving the password field with "abc" (too short) marks the error and shows
                    // the dialog.
                    if (!Validator.isValidPassword(mPassword.getText().toString())) {
                        displayInvalidPassword();
                    }
                }
            } else {
                Logger.w("Received focus change event for unknown view -> ignoring");
            }

            isFocusChanging = false;
        }
    }

    @Override
    public void onClick( final View v) {
        final int viewId = v.getId();
        if (viewId ==  R.id.btn_create_account) {
            createAccount();
        } else {
            Logger.w("onClick() received for unknown view -> ignoring..");
        }
    }

    /**
     * E-mail is checked before password, so at most one dialog appears per attempt. The view model
     * repeats both checks and adds a network check.
     */
    private void createAccount() {
        final String email = mEmail.getText().toString();
        final String pass = mPassword.getText().toString();

        if (!Validator.isValidEmailAddress(email)) {
            displayInvalidEmailAddress();
        } else if (!Validator.isValidPassword(pass)) {
            displayInvalidPassword();
        } else {
            mViewModel.createAccount(email, pass);
        }
    }

    //region CreateAccountViewModel.Callback
    @Override
    public void onBound() {
        // no implementation needed at this point
    }

    @Override
    public void displayCreateSuccessLoginFailed() {
        stopCreatingAccountVisualization();
        // Leaves this screen first, then shows the dialog saying creation succeeded but login
        // failed.
        getActivity().getSupportFragmentManager().popBackStack();
        showErrorDialog( R.string.tt_mobile_error10);
    }

    @Override
    public void displayServiceUnavailable() {
        showErrorDialog( R.string.tt_mobile_error2);
        stopCreatingAccountVisualization();
    }

    @Override
    public void displayUserExists() {
        stopCreatingAccountVisualization();
        showErrorDialog( R.string.tt_mobile_error7);
    }

    @Override
    public void displayCreateAccountSuccess() {
        stopCreatingAccountVisualization();
        // Success is passed to the host activity through the callback captured in onAttach.
        mNavCloudHelperCallback.onNavCloudConsentAccepted();
    }

    @Override
    public void needConsent( final PrivacyAgreement privacyAgreement) {
        // A consent request is only logged; no dialog or navigation follows.
        Logger.d("needConsent");
    }

    @Override
    public void displayNoNetworkConnection() {
        showErrorDialog( R.string.tt_mobile_error1);
        stopCreatingAccountVisualization();
    }

    @Override
    public void displayInvalidPassword() {
        // Called from local validation and from the view model alike. It marks the field, shows
        // the dialog, hides the overlay and selects the password field.
        mPassword.setError();
        showErrorDialog( R.string.tt_mobile_error6);
        stopCreatingAccountVisualization();
        mEmail.setSelected(false);
        mPassword.setSelected(true);
    }

    @Override
    public void displayInvalidEmailAddress() {
        mEmail.setError();
        showErrorDialog( R.string.tt_mobile_error4);
        stopCreatingAccountVisualization();
        mPassword.setSelected(false);
        mEmail.setSelected(true);
    }

    @Override
    public void displayCreatingAccount() {
        Logger.v("creating account..");
        // Hides the keyboard and clears both error backgrounds before showing the spinner overlay.
        hideKeyboard();
        clearInputErrors();
        startCreatingAccountVisualization();
    }

    @Override
    public void displayLogging() {
        // Logging in after creation shows the same progress state as creating.
        displayCreatingAccount();
    }

    private void clearInputErrors() {
        mPassword.clearError();
        mEmail.clearError();
    }

    private void hideKeyboard() {
        // The password field's window token serves for both fields, since they share one window.
        mInputMethodManager.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
    }
    //endregion

    //region TextWatcher
    @Override
    public void afterTextChanged( final Editable s) {
        // no implementation needed at this point
    }

    @Override
    public void beforeTextChanged( final CharSequence s,  final int start,  final int count,  final int after) {
        // no implementation needed at this point
    }

    @Override
    public void onTextChanged( final CharSequence s,  final int start,  final int before,  final int count) {
        // Every edit in either field re-evaluates the button, because both fields register this
        // watcher.
        updateCreateButtonEnabledState();
    }

    /**
     * setEnabled is called only when the wanted state differs from the current one.
     */
    private void updateCreateButtonEnabledState() {
        final boolean isEnabled = mCreateButton.isEnabled();

        if(formCompleted()) {
            if(!isEnabled) {
                mCreateButton.setEnabled(true);
            }
        } else {
            if(isEnabled) {
                mCreateButton.setEnabled(false);
            }
        }
    }

    private boolean formCompleted() {
        return (emailAndPasswordFilledIn());
    }

    private boolean emailAndPasswordFilledIn() {
        // Enables on non-empty text, not valid text. For example, "a" and "b" enable the button,
        // and validation then happens on click.
        return (!mEmail.getText().toString().isEmpty()) && (!mPassword.getText().toString().isEmpty());
    }
    //endregion
}
