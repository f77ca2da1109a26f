/*
 * Runs the login and logout backend scenarios and turns their results into an optional new user
 * state and procedure-model updates. Both operations are gated by isAllowed, which reads the
 * stored user state. login stores the entered email before calling the backend. processResult is
 * shared by both: success results yield a state, a wrong username or password only updates the
 * model, and any other result clears the session cookies and reports the service unavailable.
 */
package com.obsatro.mydrive.tomtomservices.businesslogic.loginassociation;

import android.content.Context;

import com.google.common.base.Optional;
import com.obsatro.mydrive.tomtomservices.datamodel.LoginProcedureModel;
import com.obsatro.mydrive.tomtomservices.datamodel.UserCredentials;
import com.obsatro.mydrive.tomtomservices.datamodel.persistence.InAppPurchasePersistentDataImpl;
import com.obsatro.mydrive.tomtomservices.scenarios.LoginScenario;
import com.obsatro.mydrive.tomtomservices.scenarios.LogoutScenario;
import com.obsatro.mydrive.tomtomservices.tasks.request.be.BackEndSession;

import java.util.ArrayList;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

@Log(tag = "LoginLogic")
public class LoginLogic {
    private final InAppPurchasePersistentDataImpl mData;
    private final Context mContext;

    /**
     * data is the same persistent object LoginAndAssociation later writes the resulting state to.
     */
    public LoginLogic(InAppPurchasePersistentDataImpl data, Context context) {
        mData = data;
        mContext = context;
    }

    public Optional<UserState> login(final LoginProcedureModel loginModel, final BackEndSession backEndSession, final UserCredentials credentials) {
        Optional<UserState> newUserState = Optional.absent();

        if (!isAllowed()) {
            handleNotAllowed(loginModel);
        } else {
            LoginScenario.LoginResult loginResult = doLogin(backEndSession, credentials);
            newUserState = processResult(loginModel, backEndSession, newUserState, loginResult);
        }

        return newUserState;
    }

    /**
     * Gated by the same isAllowed rule, so it only runs when the stored state is NEWPND or
     * INITIAL; the logout result uses the same mapping as login.
     */
    public Optional<UserState> logout(final LoginProcedureModel loginModel, final BackEndSession backEndSession) {
        Optional<UserState> newUserState = Optional.absent();

        if (!isAllowed()) {
            handleNotAllowed(loginModel);
        } else {
            LoginScenario.LoginResult logoutResult = doLogout(backEndSession);
            newUserState = processResult(loginModel, backEndSession, newUserState, logoutResult);
        }

        return newUserState;
    }

    /**
     * newUserState is returned unchanged for results that set no state, so
     * UNKNOWN_USER_OR_PASSWORD and errors return the absent value passed in.
     */
    private Optional<UserState> processResult(final LoginProcedureModel loginModel, final BackEndSession backEndSession, Optional<UserState> newUserState, final LoginScenario.LoginResult loginResult) {

        switch (loginResult) {
            case LOGGED_IN:
                newUserState = handleLoggedIn(loginModel);
                break;
            case LOGGED_OUT:
                newUserState = handleLoggedOut(loginModel);
                break;
            case LOGGED_IN_AND_ASSOCIATED:
                newUserState = handleLoggedInAndAssociated(loginModel);
                break;
            case UNKNOWN_USER_OR_PASSWORD:
                handleUnknownUserOrPassword(loginModel);
                break;
            default:
                handleError(loginModel, backEndSession);
                break;
        }
        return newUserState;
    }

    private void handleError(LoginProcedureModel loginModel, BackEndSession backEndSession) {
        // Empties the session cookies so later requests on this shared session carry nothing from
        // the failed attempt.
        backEndSession.setCookies(new ArrayList<>());
        loginModel.setLoginServiceUnavailable();
    }

    private void handleUnknownUserOrPassword(LoginProcedureModel loginModel) {
        Logger.v("Unknown username or password");
        loginModel.setLoginFailedWrongUsernamePassword();
    }

    /**
     * Logged in and associated maps to ASSOCIATED.
     */
    private Optional<UserState> handleLoggedInAndAssociated(LoginProcedureModel loginModel) {
        Optional<UserState> newUserState = Optional.of(UserState.ASSOCIATED);
        loginModel.setLoginSuccessful();
        return newUserState;
    }

    /**
     * A plain login without association maps to SOFTLINK.
     */
    private Optional<UserState> handleLoggedIn(LoginProcedureModel loginModel) {
        Optional<UserState> newUserState = Optional.of(UserState.SOFTLINK);
        loginModel.setLoginSuccessful();
        return newUserState;
    }

    /**
     * LOGGED_OUT maps to NEWPND, a state isAllowed accepts, so a new login may start afterwards.
     */
    private Optional<UserState> handleLoggedOut(LoginProcedureModel loginModel) {
        Optional<UserState> newUserState = Optional.of(UserState.NEWPND);

        loginModel.setLogoutSuccessful();
        return newUserState;
    }

    private LoginScenario.LoginResult doLogin(final BackEndSession backEndSession, UserCredentials credentials) {
        Logger.v("Starting login scenario");
        // The email is persisted before the backend call, so it stays stored even if the login
        // then fails.
        mData.setEmail(credentials.username);
        LoginScenario.LoginResult loginResult = LoginScenario.login(mContext, backEndSession, credentials);
        Logger.v("Login scenario finished with result: %s", loginResult.name());
        return loginResult;
    }

    private LoginScenario.LoginResult doLogout(final BackEndSession backEndSession) {
        Logger.v("Starting login scenario");
        LoginScenario.LoginResult logoutResult = LogoutScenario.logout(mContext, backEndSession);
        Logger.v("Login scenario finished with result: %s", logoutResult.name());
        return logoutResult;
    }

    private void handleNotAllowed(LoginProcedureModel loginModel) {
        Logger.v("login currently not allowed");
        loginModel.setLoginServiceUnavailable();
    }

    /**
     * Only NEWPND or INITIAL pass; for example a SOFTLINK user gets false and must be reset to
     * NEWPND by logout before logging in again.
     */
    public boolean isAllowed() {
        return mData.getUserState() == UserState.NEWPND || mData.getUserState() == UserState.INITIAL;
    }
}
