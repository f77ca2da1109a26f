package com.obsatro.mydrive.tomtomservices.gui.loginassociation.createaccount;

import android.content.Context;

import com.google.common.base.Optional;
import com.google.common.eventbus.Subscribe;
import com.obsatro.mydrive.commons.events.CreateAccountProcedureState;
import com.obsatro.mydrive.commons.events.LoginProcedureState;
import com.obsatro.mydrive.commons.events.UserInfo;
import com.obsatro.mydrive.commons.models.ViewModel;
import com.obsatro.mydrive.tomtomservices.businesslogic.loginassociation.ILoginAndAssociation;
import com.obsatro.mydrive.tomtomservices.businesslogic.loginassociation.LoginAndAssociation;
import com.obsatro.mydrive.tomtomservices.datamodel.UserCredentials;
import com.obsatro.mydrive.tomtomservices.gui.Validator;
import com.obsatro.mydrive.ttcloud.navcloud.models.ViewModelWithNavCloud;
import com.obsatro.navcloud.client.domain.PrivacyAgreement;

import nl.sylevia.commons.logging.Logger;
import nl.sylevia.commons.net.NetworkUtils;

/**
 * ViewModel for CreateAccountFragment, interfacing between CreateAccountFragment and LoginAndAssociation Business logic class.
 */
public class CreateAccountViewModel extends ViewModelWithNavCloud<CreateAccountViewModel.Callback>  {
    /**
     * mLastState is written on the event bus thread and cleared on the UI thread. volatile makes
     * each write visible to the other thread.
     */
    protected CreateAccountViewModel.Callback mCallback;
    protected volatile Optional<CreateAccountProcedureState> mLastState = Optional.absent();

    private final Context mContext;
    private ModelInput mModelInput;

    private String          mEmail;
    private String          mPassword;
    private boolean         loginToNavCloudFinished = false;

    /**
     * View model for CreateAccountFragment, creates an AppAccount
     *
     * @param context
     */
    public CreateAccountViewModel(final Context context) {
        super(context);
        mContext = context;
        mModelInput = new ModelInput();
        // Stays registered until destroy() is called, so every instance must be destroyed to stop
        // receiving events.
        getModelEventBus().register(mModelInput);
    }

    /**
     * Callback to let the CreateAccountFragment know the outcome of the create account business logic
     */
    public interface Callback extends ViewModel.Callback {
        void displayCreateAccountSuccess();
        void needConsent(PrivacyAgreement paPrivacyAgreement);
        void displayNoNetworkConnection();
        void displayInvalidPassword();
        void displayInvalidEmailAddress();
        void displayCreatingAccount();
        void displayLogging();
        void displayServiceUnavailable();
        void displayUserExists();
        void displayCreateSuccessLoginFailed();
    }

    @Override
    protected  void onBind( final Callback callback) {
        mCallback = callback;

        // This replays a state that arrived while nothing was bound. It is cleared before delivery
        // so it is shown only once.
        if (mLastState.isPresent()) {
            final CreateAccountProcedureState state = mLastState.get();
            mLastState = Optional.absent();
            doCallbackFor(state);
        }

        mCallback.onBound();

        super.onBind(callback);
    }

    public void destroy() {
        if(mModelInput != null) {
            getModelEventBus().unregister(mModelInput);
            mModelInput = null;
        }
    }

    /**
     * Creates a new app user account.  The following is validated first:
     * email as a valid format;
     * password meets the requirements of the password pattern;
     * network connectivity
     *
     * @param email The email address username for the new account
     * @param pass The password for the new account
     */
    public void createAccount(final String email,  final String pass) {
        // Checks run in this order: email, then password, then network. Only the first failure is
        // reported.
        if(!Validator.isValidEmailAddress(email)) {
            invalidEmailCallback();
        } else if(!Validator.isValidPassword(pass)) {
            invalidPasswordCallback();
        } else if (!NetworkUtils.isNetworkConnected(mContext)) {
            noNetworkCallback();
        } else {
            // These are kept so that login can start with the same credentials when the SUCCESS
            // event arrives.
            mEmail = email;
            mPassword = pass;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCallback.displayCreatingAccount();
                }
            });

            doCreateAccount(email, pass);
        }
    }

    /**
     * Implements the AppAccount call to create an account
     *
     * @param email The email address username for the new account
     * @param pass The password for the new account
     */
    private void doCreateAccount(final String email,  final String pass) {

        // If no instance is available, the attempt fails at once. Otherwise the outcome arrives
        // later as CreateAccountProcedureState events.
        final Optional<ILoginAndAssociation> loginAndAssociationBusinessRules = LoginAndAssociation.getAsyncInstance();
        if(loginAndAssociationBusinessRules.isPresent()) {
            loginAndAssociationBusinessRules.get().createAccount(new UserCredentials(email, pass));
        } else {
            serviceUnavailableCallback();
        }
    }

    /**
     * Sends a callback back to the CreateAccountFragment letting it know that have no network connectivity
     */
    protected void noNetworkCallback() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCallback.displayNoNetworkConnection();
            }
        });
    }

    /**
     * Sends a callback back to the CreateAccountFragment letting it know that the password is invalid
     */
    protected void invalidPasswordCallback() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCallback.displayInvalidPassword();
            }
        });
    }

    /**
     * Sends a callback back to the CreateAccountFragment letting it know that the e-mail address is invalid
     */
    protected void invalidEmailCallback() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCallback.displayInvalidEmailAddress();
            }
        });
    }

    /**
     * Sends a callback back to the CreateAccountFragment letting it know that creation and login are successful
     */
    protected void successCallback() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCallback.displayCreateAccountSuccess();
            }
        });
    }

    /**
     * Sends a callback back to the CreateAccountFragment letting it know that a service was unavailable
     */
    private void serviceUnavailableCallback() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCallback.displayServiceUnavailable();
            }
        });
    }

    private void doCallbackFor( final CreateAccountProcedureState newState) {
        switch (newState) {
            case IDLE:
                break;

            case CREATING:
                mCallback.displayCreatingAccount();
                break;

            case SUCCESS:
                // Login starts as soon as SUCCESS arrives, so the view shows the logging-in state
                // rather than a final success.
                doCallbackFor(CreateAccountProcedureState.LOGGING_AFTER_CREATE);
                break;

            case USER_EXISTS:
                mCallback.displayUserExists();
                break;

            case LOGGING_AFTER_CREATE:
                mCallback.displayLogging();
                break;
            case CREATED_NOT_LOGGED_IN:
                mCallback.displayCreateSuccessLoginFailed();
                break;

            // Any state not listed here is reported as service unavailable.
            default:
                mCallback.displayServiceUnavailable();
                break;
        }
    }

    @Override
    public void onNavCloudConsentAccepted() {
        Logger.d("onNavCloudConsentAccepted() called");
        // After this, every UserInfo event that reports a logged-in user triggers the success
        // callback again.
        loginToNavCloudFinished = true;
        successCallback();
    }

    private class ModelInput {
        @Subscribe
        @SuppressWarnings("UnusedDeclaration") //called from eventbus
        public void onState(final LoginProcedureState loginProcedureState) {
            Logger.d("","loginStateChanged loginProcedureState: " + loginProcedureState);
        }

        @Subscribe
        @SuppressWarnings("UnusedDeclaration") //called from eventbus
        public void onState(final CreateAccountProcedureState newState) {
            // IDLE is never stored, so it cannot be replayed on the next bind.
            if (newState != CreateAccountProcedureState.IDLE) {
                mLastState = Optional.of(newState);
            }
            if (newState == CreateAccountProcedureState.SUCCESS) {
                // Login starts on the event thread, before the UI callback for this state runs.
                loginToNavCloud(mEmail, mPassword);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The state is being delivered now, so it must not be replayed by a later
                    // onBind.
                    mLastState = Optional.absent();// state is no longer 'lastknown'
                    doCallbackFor(newState);
                }
            });
        }

        @Subscribe
        @SuppressWarnings("UnusedDeclaration") //called from eventbus
        public void onState( final UserInfo newUserState) {
            if( (loginToNavCloudFinished) && newUserState.isLoggedIn()) {
                successCallback();
            }
        }
    }
}
