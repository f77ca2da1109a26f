/*
 * Validates the login input, starts an asynchronous login through LoginAndAssociation, and turns
 * the results into calls on the bound view's Callback. Results arrive in two ways: as events on
 * the model event bus, handled by the inner InputModel, and as NavCloud callbacks from the base
 * class. Each view update is posted with runOnUiThread. Because an event can arrive while no view
 * is bound, the last non-idle LoginProcedureState is kept in mLastState and replayed once in
 * onBind. A SUCCESS state with stored credentials starts a second login, to NavCloud, with the
 * same username and password.
 */
package com.obsatro.mydrive.tomtomservices.gui.loginassociation.login;

import android.content.Context;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.obsatro.mydrive.commons.events.LoginProcedureState;
import com.obsatro.mydrive.commons.events.UserInfo;
import com.obsatro.mydrive.commons.models.ViewModel;
import com.obsatro.mydrive.tomtomservices.businesslogic.loginassociation.ILoginAndAssociation;
import com.obsatro.mydrive.tomtomservices.businesslogic.loginassociation.LoginAndAssociation;
import com.obsatro.mydrive.tomtomservices.datamodel.UserCredentials;
import com.obsatro.mydrive.tomtomservices.gui.Validator;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.mydrive.ttcloud.navcloud.models.ViewModelWithNavCloud;
import com.obsatro.navcloud.client.NavCloudCommunicationException;

import nl.sylevia.commons.logging.Logger;
import nl.sylevia.commons.net.NetworkUtils;

public class LoginViewModel extends ViewModelWithNavCloud<LoginViewModel.Callback> {

	static {
		Logger.setLogLevelFromLibrary(false);
	}

	protected static final String TAG = LoginViewModel.class.getCanonicalName();
	private final Context mContext;
	/**
	 * Volatile because event-bus handlers write it off the UI thread while onBind reads it; it
	 * holds at most one pending state, and each new state replaces the last.
	 */
	private volatile Optional<LoginProcedureState> mLastState;
	/**
	 * Registered with the model event bus in the constructor, then unregistered and set to null in
	 * destroy.
	 */
	private InputModel mModelListener = new InputModel();
	/**
	 * Set by loginFinished; after that, a logged-in UserInfo event also reports userLoggedIn.
	 */
	private boolean pLoginToNavCloudFinished;
	/**
	 * Kept after doLogin so that a SUCCESS event can reuse the same credentials for the NavCloud
	 * login.
	 */
	private UserCredentials mUserCredentials;
	private LoginViewModel.Callback mCallback;

	public LoginViewModel(Context context) {
		super(context);
		pLoginToNavCloudFinished = false;

		mLastState = Optional.absent();

		mContext = context;

		getModelEventBus().register(mModelListener);
	}

	/**
	 * Logged in to all services currently means logged in to NavCloud only.
	 */
	private boolean isLoginToAllServices() {
		return isLoginToCloud();
	}

	/**
	 * Callback interface implemented by the View.
	 */
	public interface Callback extends ViewModel.Callback {
		void userLoggedIn();

		void userLoggedInWithNavCloud();

		void userLoginFailedServiceUnavailable();

		void userLoginFailedIncorrectEmailPassword();

		void noNetworkConnection();

		void userLoggingIn();

		void invalidPassword();

		void invalidEmail();

		void displayEmailAddress(String emailAddress);
	}

	@Override
	protected void onBind(final LoginViewModel.Callback callback) {
		this.mCallback = callback;

		// A state posted while unbound is replayed once and then cleared, so a later rebind does
		// not repeat it; onBound is called after the replay.
		if (mLastState.isPresent()) // Takes a peek
		{
			final LoginProcedureState lastState = mLastState.get();

			mLastState = Optional.absent(); // consume

			doCallbackFor(lastState); // Map and call
		}

		this.mCallback.onBound();
		super.onBind(callback);
	}

	/**
	 * SUCCESS with stored credentials is shown as LOGGING_IN, which keeps the spinner up while the
	 * NavCloud login runs; without credentials nothing is called. Unlisted states, such as IDLE,
	 * are ignored.
	 */
	private void doCallbackFor(final LoginProcedureState lastState) {
		Logger.d("doCallbackFor: " + lastState);

		switch (lastState) {
			case ERROR_USERNAME_PASSWORD:
				mCallback.userLoginFailedIncorrectEmailPassword();
				break;
			case LOGGING_IN:
				mCallback.userLoggingIn();
				break;
			case SERVICE_UNAVAILABLE:
				mCallback.userLoginFailedServiceUnavailable();
				break;
			case SUCCESS:
				if (mUserCredentials != null) {
					doCallbackFor(LoginProcedureState.LOGGING_IN);
				}
				break;
		}
	}

	public void destroy() {
		// The null check turns every call after the first into a no-op.
		if (mModelListener != null) {
			getModelEventBus().unregister(mModelListener);
			mModelListener = null;
		}
	}

	protected void setUserCredentials(UserCredentials userCredentials) {
		Preconditions.checkNotNull(userCredentials);
		mUserCredentials = userCredentials;
	}

	void login(String username, String password) {
		// The checks run in order and stop at the first failure: email format, password format,
		// network, then NavCloud login state. If NavCloud already reports a login, no callback
		// fires and no login is sent.
		if (!Validator.isValidEmailAddress(username)) {
			invalidEmailCallback();
		} else if (!Validator.isValidPassword(password)) {
			invalidPasswordFormatCallback();
		} else if (!NetworkUtils.isNetworkConnected(mContext)) {
			noNetworkCallback();
		} else if (!NavCloudHelper.getInstance(mContext).isLoggedIn()){
			// Called directly on the caller's thread, not through runOnUiThread; the fragment
			// calls login from its click handler.
			mCallback.userLoggingIn();
			doLogin(username, password);
		}
	}

	protected void doLogin(final String username, final String password) {
		Logger.d("doLogin: with email and password email: " + username);

		mUserCredentials = new UserCredentials(username, password);

		doLogin(mUserCredentials);
	}

	private void doLogin(final UserCredentials userCredentials) {
		Logger.d("doLogin: with user credentials username: " + userCredentials.username);

		// When no async instance is available, the user sees the service-unavailable error
		// instead.
		Optional<ILoginAndAssociation> loginAndAssociationBusinessRules = LoginAndAssociation
				.getAsyncInstance();

		if (loginAndAssociationBusinessRules.isPresent()) {
			loginAndAssociationBusinessRules.get().login(userCredentials);
		} else {
			servicesUnavailableCallback();
		}
	}

	//------------------------------------------------------------------------------------------
	// Update UI callbacks ( by calling the method on the callback while on the UI thread)
	//------------------------------------------------------------------------------------------
	private void noNetworkCallback() {
		Logger.d("noNetworkCallback");
		runOnUiThread(() -> mCallback.noNetworkConnection());
	}

	private void invalidPasswordFormatCallback() {
		runOnUiThread(() -> mCallback.invalidPassword());
	}

	private void loginFailedIncorrectEmailPasswordCallback() {
		runOnUiThread(() -> mCallback.userLoginFailedIncorrectEmailPassword());
	}

	private void invalidEmailCallback() {
		runOnUiThread(() -> mCallback.invalidEmail());
	}

	private void loggedInCallback() {
		runOnUiThread(() -> {
			Logger.d("loggedInCallback.run() userLoggedIn");
			mCallback.userLoggedIn();
		});
	}

	private void displayEmailCallback(Optional<String> optEmailAddress) {
		// An absent address becomes the empty string.
		final String uiValue = optEmailAddress.isPresent() ? optEmailAddress.get() : "";

		Logger.d("displayEmailCallback uiValue: " + uiValue);

		runOnUiThread(() -> mCallback.displayEmailAddress(uiValue));
	}

	private void servicesUnavailableCallback() {
		Logger.d("servicesUnavailableCallback");
		runOnUiThread(() -> mCallback.userLoginFailedServiceUnavailable());
	}

	private void loginFinished() {
		Logger.d("loginFinished");
		loggedInCallback();

		pLoginToNavCloudFinished = true;
	}

	private void serviceLoginRefreshRequest() {
		// Completion is reported only when NavCloud says the user is logged in; otherwise the
		// exception event is just logged.
		if (isLoginToAllServices()) {
			loginFinished();
		}
	}

	private boolean isLoginToCloud() {
		return NavCloudHelper.getInstance(mContext).isLoggedIn();
	}

	/**
	 * Represents the data model of this ViewModel
	 */
	protected class InputModel {

		@Subscribe
		@SuppressWarnings("unused")
		public void newUserState(UserInfo newUserState) {
			// Every user-state event rewrites the email field, even before this view model has
			// finished a login.
			displayEmailCallback(newUserState.getEmailAddress());


			if (pLoginToNavCloudFinished && newUserState.isLoggedIn()) {
				loggedInCallback();
			}
		}

		/**
		 * Callback for the LoginProcedureState event
		 *
		 * @param loginProcedureState the state that we need to process.
		 */
		@Subscribe
		@SuppressWarnings("unused")
		public void loginStateChanged(final LoginProcedureState loginProcedureState) {
			Logger.d("loginStateChanged loginProcedureState: " + loginProcedureState);

			// IDLE is never stored. Any other state is stored before the UI-thread dispatch so
			// that onBind can replay it if no view is listening, and the posted runnable clears it
			// again when it runs.
			if (loginProcedureState != LoginProcedureState.IDLE) {
				mLastState = Optional.of(loginProcedureState); // Needed in case we are not ready
				// listening when posted
			}
			// The first login's SUCCESS starts the NavCloud login; its outcome comes back through
			// the onNavCloud callbacks below.
			if (loginProcedureState == LoginProcedureState.SUCCESS && mUserCredentials != null) {
				loginToNavCloud(mUserCredentials.username, mUserCredentials.password);
			}

			runOnUiThread(() -> {
				mLastState = Optional.absent(); // Consume if its present, does nothing if its not
				// there
				doCallbackFor(loginProcedureState);
			});
		}
	}

	/**
	 * Callback for the NavCloudCommunicationException event
	 */
	@SuppressWarnings("unused")
	public void onEventMainThread(NavCloudCommunicationException exception) {
		Logger.d("onEventMainThread: exception: " + exception);

		serviceLoginRefreshRequest();
	}

	@Override
	public void onNavCloudLoginFailedInvalidCredentials() {
		Logger.d("onNavCloudLoginFailedInvalidCredentials");
		// Invalid NavCloud credentials show the same incorrect email/password error as the first
		// login.
		loginFailedIncorrectEmailPasswordCallback();
	}

	@Override
	public void onNavCloudLoginFailedConnectionError() {
		Logger.d("onNavCloudLoginFailedConnectionError");

		// A NavCloud connection error is shown to the view as no network connection.
		noNetworkCallback();
	}

	@Override
	public void onNavCloudConsentAccepted() {
		// Passed to the view on the UI thread; LoginFragment forwards it to the host activity.
		runOnUiThread(() -> mCallback.userLoggedInWithNavCloud());
	}
}
