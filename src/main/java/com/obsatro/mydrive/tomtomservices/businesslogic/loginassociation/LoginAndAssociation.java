/*
 * Coordinates login, logout and account creation through one shared instance and one
 * BackEndSession. getSyncInstance must create the singleton first; getAsyncInstance then wraps it
 * in a proxy that runs calls on its NamedQueue. start creates the persistent data, data models and
 * the login and create-account logic, and stop releases them and shuts the queue down. Each
 * operation marks progress on its procedure model, delegates to LoginLogic or CreateAccountLogic,
 * and stores any returned UserState while running.
 */
package com.obsatro.mydrive.tomtomservices.businesslogic.loginassociation;

import android.content.Context;

import com.google.common.base.Optional;
import com.obsatro.mydrive.tomtomservices.R;
import com.obsatro.mydrive.tomtomservices.datamodel.CreateAccountProcedureModel;
import com.obsatro.mydrive.tomtomservices.datamodel.DataModelActivator;
import com.obsatro.mydrive.tomtomservices.datamodel.LoginProcedureModel;
import com.obsatro.mydrive.tomtomservices.datamodel.UserCredentials;
import com.obsatro.mydrive.tomtomservices.datamodel.persistence.InAppPurchasePersistentDataImpl;
import com.obsatro.mydrive.tomtomservices.datamodel.persistence.InAppPurchasePesistentDataGetter;
import com.obsatro.mydrive.tomtomservices.scenarios.LogoutScenario;
import com.obsatro.mydrive.tomtomservices.tasks.request.be.BackEndSession;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;
import nl.sylevia.commons.threading.AsyncProxyCreator;
import nl.sylevia.commons.threading.NamedQueue;

@Log(tag = "Login&Association")
public class LoginAndAssociation implements ILoginAndAssociation {
    private static LoginAndAssociation mInstance = null;
    private static ILoginAndAssociation mAsyncInstance = null;
    /**
     * Guards mData, mLogin and mCreateAccount, which are null before start and after stop; every
     * operation checks it first.
     */
    private boolean mIsRunning = false;
    private final Context mContext;
    private final NamedQueue mQueue;

    private InAppPurchasePersistentDataImpl mData;
    private LoginLogic mLogin;
    private CreateAccountLogic mCreateAccount;
    private final DataModelActivator mDataModels;
    private final BackEndSession mBackEndSession;
    public static Optional<String> sOverrideOdsHost = Optional.absent();

    public ISilentLoginResponse mSilentLoginResponse;

    private LoginAndAssociation (final Context context, final NamedQueue queue) {
        mContext = context;
        mQueue = queue;

        mDataModels = new DataModelActivator(mContext);
        mBackEndSession = new BackEndSession(mContext);
    }

    /**
     * Only the first call's context and queue are used; later calls return the same instance and
     * ignore their arguments.
     */
    public static synchronized LoginAndAssociation getSyncInstance(final Context context, final NamedQueue queue) {
        if (mInstance == null) {
            mInstance = new LoginAndAssociation(context, queue);
        }
        return mInstance;
    }

    /**
     * Absent until getSyncInstance has created the instance. The proxy is built once and reused,
     * so all async callers share the instance's queue.
     */
    public static synchronized Optional<ILoginAndAssociation> getAsyncInstance() {
        Optional<ILoginAndAssociation> asyncInstance;

        if (mInstance == null) {
            asyncInstance = Optional.absent();
        }
        else {
            if (mAsyncInstance == null) {
                mAsyncInstance = AsyncProxyCreator.createAsyncProxy(mInstance, mInstance.mQueue);
            }
            asyncInstance = Optional.of(mAsyncInstance);
        }
        return asyncInstance;
    }

    /**
     * A second call while running does nothing, so dependencies are never created twice.
     */
    public void start() {
        if (!mIsRunning) {
            mIsRunning = true;

            startDependencies();
        }
    }

    private void startDependencies() {
        // mData must exist before LoginLogic receives it and before its state is logged below.
        mData = InAppPurchasePesistentDataGetter.getWriter(mContext);
        mDataModels.start();
        mLogin = new LoginLogic(mData, mContext);
        mCreateAccount = new CreateAccountLogic(mContext);
        Logger.v("UserState = [ %s ]", mData.getUserState().name());
    }

    @Override
    public void login(final UserCredentials credentials) {
        // Throws IllegalStateException if the activator has no login model. The model shows
        // logging in before the running check, then switches to unavailable if not started.
        LoginProcedureModel loginModel = getLoginProcedureModel();
        loginModel.setLoggingIn();

        if (!mIsRunning) {
            Logger.w("Cannot start login when Login&Assocation hasn't been started yet");
            loginModel.setLoginServiceUnavailable();
        }else if(!mLogin.isAllowed()) {
            Logger.w("Login does not meet the preconditions to start");
            loginModel.setLoginServiceUnavailable();
        }else {
            Logger.v("Starting login");
            Optional<UserState> loginResult = mLogin.login(loginModel, mBackEndSession, credentials);
            setUserState(loginResult);
            Logger.v("Login finished.");
        }
    }

    @Override
    public void logout(){
        // mData is only available while started
        if (mIsRunning) {
            // Resets the stored state to NEWPND and clears the email, which lets a later login
            // pass LoginLogic.isAllowed.
            mData.setUserState(UserState.NEWPND);
            mData.setEmail("");
        } else {
            Logger.w("Cannot reset user data because Login&Association isn't started");
        }
        // The backend logout runs whether or not started, and its result is not used here.
        LogoutScenario.logout(mContext, mBackEndSession);
    }

    private LoginProcedureModel getLoginProcedureModel() {
        Optional<LoginProcedureModel> optionalLoginModel = mDataModels.getModel(LoginProcedureModel.class);
        if (!optionalLoginModel.isPresent()) {
            throw new IllegalStateException("Expected to have a login datamodel");
        }
        return optionalLoginModel.get();
    }

    @Override
    public void createAccount(final UserCredentials accountDetails) {
        CreateAccountProcedureModel createAccountModel = getCreateAccountProcedureModel();
        createAccountModel.setCreatingAccount();
        // mData is only available while started
        if (mIsRunning) {
            // The email is stored before the allowed check, so it remains even when creation is
            // refused or fails.
            mData.setEmail(accountDetails.username);
        }

        if (!mIsRunning) {
            Logger.w("Cannot start createAccount because Login&Association isn't started yet");
            createAccountModel.setCreateAccountServiceUnavailable();
        }else if(!mCreateAccount.isAllowed()) {
            Logger.w("Create account does not meet preconditions to start.");
            createAccountModel.setCreateAccountServiceUnavailable();
        }else {
            Logger.v("Starting create account");
            // Points the shared session at the create-account host first; the host is not restored
            // here, so later requests on this session keep it.
            mBackEndSession.setBackEndHost(mContext.getString(R.string.create_account_url));
            Optional<UserState> createResult = mCreateAccount.createAccount(createAccountModel, mBackEndSession, accountDetails);
            setUserState(createResult);
            Logger.v("Create Account finished");
        }
    }

    private CreateAccountProcedureModel getCreateAccountProcedureModel() {
        Optional<CreateAccountProcedureModel> optionalCreateAccountModel = mDataModels.getModel(CreateAccountProcedureModel.class);
        if (!optionalCreateAccountModel.isPresent()) {
            throw new IllegalStateException("Expected to have a createAccount datamodel");
        }
        return optionalCreateAccountModel.get();
    }

    /**
     * An absent result means the operation produced no state change, so nothing is written.
     */
    private void setUserState(final Optional<UserState> loginResult) {
        if (loginResult.isPresent()) {
            setUserState(loginResult.get());
        }
    }

    private void setUserState(final UserState newState) {
        // The write and the transition log happen only when the state actually changes and the
        // instance is running.
        if ((mData.getUserState() != newState) && mIsRunning) {
            Logger.v("UserState [ %s ] -> [ %s ]", mData.getUserState().name(), newState.name());

            mData.setUserState(newState);
        }
    }

    /**
     * Only acts while running, so repeated calls are harmless; the queue is shut down after
     * dependencies are released.
     */
    public void stop() {
        if (mIsRunning) {
            mIsRunning = false;

            Logger.v("Stopping");
            stopDependencies();
            Logger.v("Stopped");

            mQueue.shutdown();
        }
    }

    private void stopDependencies() {
        mDataModels.stop();
        // References are dropped; later operations rely on mIsRunning being false to avoid using
        // them.
        mData = null;
        mLogin = null;
        mCreateAccount = null;
    }

    public interface ISilentLoginResponse {
        void onSilentLoginResponse(Optional<UserState> loginResult);
    }

    /**
     * All operations share this session, so its host and cookies reflect whichever operation ran
     * last.
     */
    public BackEndSession getBackEndSession() {
        return mBackEndSession;
    }
}
