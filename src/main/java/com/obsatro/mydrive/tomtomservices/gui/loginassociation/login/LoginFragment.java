/*
 * Drives the login screen: it collects an email and password, hands them to LoginViewModel, and
 * reacts to the model's callbacks by switching between the form and a spinning progress view,
 * showing error dialogs, or navigating away. onAttach requires the host activity to be both a
 * NavCloudHelper.Callback and an ActionBarController. The model is created in onCreate, bound in
 * onResume, unbound in onPause and destroyed in onDestroy. After a successful login, the fragment
 * arguments decide whether to report consent, open the home screen or pop the back stack.
 */
package com.obsatro.mydrive.tomtomservices.gui.loginassociation.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.obsatro.commons.animation.RotateAnimation;
import com.obsatro.mydrive.commons.ActionBarController;
import com.obsatro.mydrive.commons.action.PostponedAction;
import com.obsatro.mydrive.commons.components.TTFragment;
import com.obsatro.mydrive.tomtomservices.R;
import com.obsatro.mydrive.tomtomservices.gui.loginassociation.createaccount.CreateAccountFragment;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;

import nl.sylevia.commons.logging.Logger;
import nl.sylevia.commons.ui.EditTextWithErrorBackground;

/**
 * In order to view this screen any view that wants to show this screen needs to implement the
 * following interfaces: NavCloudHelper.Callback, ActionBarController
 */
public class LoginFragment extends TTFragment
		implements View.OnClickListener, LoginViewModel.Callback, TextWatcher {

	static {
		// Runs once, when the class is loaded, before any instance exists.
		Logger.setLogLevelFromLibrary(false);
	}

	private static final String TAG = LoginFragment.class.getSimpleName();

	/**
	 * Taken from the host activity in onAttach. It is called when login succeeds with no fragment
	 * arguments, and on the NavCloud login path.
	 */
	private NavCloudHelper.Callback mNavCloudHelperCallback;
	private LoginViewModel mViewModel;
	private View mLoadingProgressViewGroup;
	private View mLoadingProgress;
	private View mLoginViewGroup;
	private View mLoginButton;
	private EditTextWithErrorBackground mEmailEditText;
	private EditTextWithErrorBackground mPasswordEditText;
	private ActionBarController mActionBarController;
	private InputMethodManager mInputMethodManager;

	public LoginFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Each cast is rethrown with a message naming the host, so a wrong host fails at attach
		// time instead of at the first callback.
		try {
			mNavCloudHelperCallback = (NavCloudHelper.Callback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity + " must implement Callback");
		}
		try {
			mActionBarController = (ActionBarController) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					activity + " must implement ActionBarController");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here rather than in onCreateView, so one model serves every view the fragment
		// inflates during its lifetime.
		mViewModel = new LoginViewModel(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Logger.d("onCreateView");

		View fragmentView = inflater.inflate(R.layout.fragment_login, container, false);

		mLoginButton = fragmentView.findViewById(R.id.btn_login_login);
		mLoginButton.setOnClickListener(this);

		mEmailEditText =
				(EditTextWithErrorBackground) fragmentView.findViewById(R.id.et_login_email);
		mEmailEditText.addTextChangedListener(this);

		mPasswordEditText =
				(EditTextWithErrorBackground) fragmentView.findViewById(R.id.et_login_password);
		mPasswordEditText.addTextChangedListener(this);
		// The keyboard action on the password field goes through the same dispatch as tapping the
		// login button. Returning true consumes the event.
		mPasswordEditText
				.setOnEditorActionListener((v, actionId, event) -> {
					onClick(mLoginButton);
					return true;
				});
		TextView forgotLinkText = (TextView) fragmentView.findViewById(R.id.tv_forgot_password);
		forgotLinkText.setOnClickListener(this);

		mLoadingProgressViewGroup = fragmentView.findViewById(R.id.vg_login_logging_in_progress_group);
		mLoginViewGroup = fragmentView.findViewById(R.id.vg_logging);

		mLoadingProgress = fragmentView.findViewById(R.id.iv_login_loggin_in_progress);

		// Starts with the form shown and no spinner. This must come after the three views above
		// are looked up, because it dereferences them.
		stopLoggingInVisualization();

		// hideKeyboard depends on this field, and onPause calls hideKeyboard, so that assumes a
		// view has been created.
		mInputMethodManager =
				(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        /* Create account button */
		fragmentView.findViewById(R.id.btn_login_create).setOnClickListener(this);


		return fragmentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// mActionBarController is already set here, because onAttach runs before
		// onActivityCreated.
		mActionBarController.setTitle(
				getResources().getString(R.string.tt_mobile_login_title));
	}

	@Override
	public void onResume() {
		super.onResume();
		// The model reports through the Callback methods below while it is bound.
		mViewModel.bind(this);
	}

	@Override
	public void onPause() {
		// The model is unbound before the keyboard is hidden and before the superclass pause.
		mViewModel.unbind();
		hideKeyboard();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		mViewModel.destroy();
		// Dropped so the destroyed model is not reused.
		mViewModel = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();

		// Dispatch is by view id. The password editor action reaches the login branch by passing
		// mLoginButton.
		if (id == R.id.btn_login_login) {
			doLogin();
		} else if (id == R.id.btn_login_create) {
			startCreateAccountScreen();
		} else if (id == R.id.tv_forgot_password) {
			goToForgotPassword();
		} else {
			Log.d(TAG, "Click event for unknown view received -> ignoring");
		}
	}

	private void goToForgotPassword() {
		// The link resource is a format string, filled with the locale string resource as its
		// single argument.
		String url = getResources().getString(R.string
				.tt_mobile_forgot_password_link, getResources().getString(R.string.tt_mobile_language_locale));
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// If no activity can view the URL, the error is only logged and the login screen stays.
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ignore) {
			Log.e(TAG, "Activity not found!", ignore);
		}
	}

	private void startCreateAccountScreen() {
		Bundle arguments = new Bundle();

		String email = mEmailEditText.getText().toString().trim();

		Bundle args = getArguments();
		PostponedAction postponedAction;
		// Any postponed action is forwarded under the same key, so it survives the detour through
		// account creation.
		if (args != null) {
			postponedAction = (PostponedAction) args.get("POSTPONED_ACTION");
			arguments.putSerializable("POSTPONED_ACTION", postponedAction);
		}

		CreateAccountFragment createAccountFragment = new CreateAccountFragment();

		if (!email.isEmpty()) {
			arguments.putString("email", email);
		}
		createAccountFragment.setArguments(arguments);

		((ActionBarController) getActivity()).replaceFragment(createAccountFragment);
	}

	private void doLogin() {
		// Only the username is trimmed. Leading and trailing spaces in the password are sent as
		// typed.
		String username = mEmailEditText.getText().toString().trim();
		String password = mPasswordEditText.getText().toString();

		mViewModel.login(username, password);
	}

	private void stopLoggingInVisualization() {
		mLoadingProgressViewGroup.setVisibility(View.GONE);
		mLoginViewGroup.setVisibility(View.VISIBLE);
		stopSpinnerAnimation();
	}

	/**
	 * The form is hidden while the progress group and spinner are shown.
	 * stopLoggingInVisualization reverses each of these steps.
	 */
	private void startLoggingInVisualization() {
		Logger.d("startLoggingInVisualization");
		mLoadingProgressViewGroup.setVisibility(View.VISIBLE);
		mLoginViewGroup.setVisibility(View.GONE);
		startSpinnerAnimation();
	}

	private void clearInputErrors() {
		mEmailEditText.clearError();
		mPasswordEditText.clearError();
	}

	private void hideKeyboard() {
		mInputMethodManager.hideSoftInputFromWindow(mPasswordEditText.getWindowToken(), 0);
	}

	private void startSpinnerAnimation() {
		// A fresh rotation is started on each call. stopSpinnerAnimation clears it from the view.
		final Animation rotateAnim = RotateAnimation.generate();
		mLoadingProgress.startAnimation(rotateAnim);
	}

	private void stopSpinnerAnimation() {
		mLoadingProgress.clearAnimation();
	}

	//------------------------------------------------------------------------------------------
	// ViewModel callback
	//------------------------------------------------------------------------------------------

	@Override
	public void onBound() {
	}

	@Override
	public void userLoggedIn() {
		Logger.d("Logged in");

		stopLoggingInVisualization();

		// Without arguments, success is reported as consent accepted. Otherwise the postponed
		// action is repackaged: if "POSTPONED_ACTION_WITH_BUNDLE" is true, the home screen opens
		// with it. If the flag is false or absent (getBoolean defaults to false), the back stack
		// is popped.
		Bundle args = getArguments();
		if (args == null) {
			mNavCloudHelperCallback.onNavCloudConsentAccepted();
		} else {
			boolean pushBundle = args.getBoolean("POSTPONED_ACTION_WITH_BUNDLE");
			PostponedAction postponedAction = (PostponedAction) args
					.get("POSTPONED_ACTION");

			Bundle b = new Bundle();
			b.putSerializable("POSTPONED_ACTION", postponedAction);

			if (pushBundle) {
				((ActionBarController) getActivity()).goToHomeScreen(b);
			} else {
				((ActionBarController) getActivity()).popBackStack();
			}
		}
	}

	@Override
	public void userLoggedInWithNavCloud() {
		// The consent callback is reported directly here, with no change to the progress
		// visualization.
		mNavCloudHelperCallback.onNavCloudConsentAccepted();
	}

	@Override
	public void userLoginFailedServiceUnavailable() {
		Logger.d("userLoginFailedServiceUnavailable: " +
				getResources().getString(R.string.tt_mobile_error2));
		// Each failure callback shows its message in a dialog, then brings the form back so the
		// user can retry.
		showErrorDialog(R.string.tt_mobile_error2);

		stopLoggingInVisualization();
	}

	@Override
	public void userLoginFailedIncorrectEmailPassword() {
		Logger.d("userLoginFailedIncorrectEmailPassword: " +
				getResources().getString(R.string.tt_mobile_error8));
		showErrorDialog(R.string.tt_mobile_error8);
		stopLoggingInVisualization();
	}

	@Override
	public void noNetworkConnection() {
		Logger.d("noNetworkConnection: " +
				getResources().getString(R.string.tt_mobile_error1));
		showErrorDialog(R.string.tt_mobile_error1);
		stopLoggingInVisualization();
	}

	@Override
	public void userLoggingIn() {
		Logger.d("userLoggingIn");
		hideKeyboard();
		clearInputErrors();
		startLoggingInVisualization();
	}

	@Override
	public void invalidPassword() {
		// The invalid field is marked and selected, the other field is deselected, and a dialog
		// explains the error.
		mPasswordEditText.setError();
		showErrorDialog(R.string.tt_mobile_error6);
		mEmailEditText.setSelected(false);
		mPasswordEditText.setSelected(true);
	}

	@Override
	public void invalidEmail() {
		mEmailEditText.setError();
		showErrorDialog(R.string.tt_mobile_error4);
		mPasswordEditText.setSelected(false);
		mEmailEditText.setSelected(true);
	}

	@Override
	public void displayEmailAddress(String emailAddress) {
		// Setting the text fires onTextChanged through the registered watcher, so the login
		// button's enabled state follows the filled-in address.
		mEmailEditText.setText(emailAddress);
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	//------------------------------------------------------------------------------------------
	// text change listener
	//------------------------------------------------------------------------------------------
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The button is enabled only when both fields are non-empty; a whitespace-only email
		// counts as filled, since nothing is trimmed here. For example, email "a@b" with an empty
		// password disables it. setEnabled is called only when the state actually changes.
		boolean isEnabled = mLoginButton.isEnabled();

		if (mEmailEditText.getText().toString().isEmpty() ||
				mPasswordEditText.getText().toString().isEmpty()) {
			if (isEnabled) {
				mLoginButton.setEnabled(false);
			}
		} else {
			if (!isEnabled) {
				mLoginButton.setEnabled(true);
			}
		}
	}
}
