package com.obsatro.mydrive.tomtomservices.scenarios;

import android.content.Context;

import com.google.common.base.Preconditions;
import com.obsatro.mydrive.tomtomservices.datamodel.UserCredentials;
import com.obsatro.mydrive.tomtomservices.tasks.LoginTask;
import com.obsatro.mydrive.tomtomservices.tasks.request.be.BackEndSession;

import java.util.ArrayList;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

@Log(tag = "LoginScenario")
public class LoginScenario implements Scenario<LoginScenario.LoginResult> {

    private final Context mContext;

    private final UserCredentials mCredentials;

    private final BackEndSession mSession;

    public LoginScenario(final Context context,
            final BackEndSession session,
            final UserCredentials credentials) {
        Preconditions.checkArgument(context != null, "Context may not be null");
        Preconditions.checkArgument(session != null, "Session must not be null");
        // All three arguments are required. Through the static login(), a null here yields
        // SERVICE_UNAVAILABLE instead of an exception.
        Preconditions.checkArgument(credentials != null, "Credentials must not be null");

        mContext = context;
        mCredentials = credentials;
        mSession = session;
    }

    /**
     * Log in the user with TomTom NavCloud.
     *
     * @param context     The context to use.
     * @param session     The back-end session.
     * @param credentials The user credentials.
     * @return The result of the login.
     */
    public static LoginResult login(final Context context, final BackEndSession session, final UserCredentials credentials) {
        LoginResult loginResult;
        // Only argument failures are caught. execute() cannot reach its IllegalStateException,
        // because doLogin never yields NOT_DETERMINED_YET.
        try {
            final LoginScenario scenario = new LoginScenario(context, session, credentials);

            loginResult = scenario.execute();

        } catch (final IllegalArgumentException e) {
            Logger.w(e, "Cannot login");
            loginResult = LoginResult.SERVICE_UNAVAILABLE;
        }
        return loginResult;
    }

    /**
     * Execute the scenario.
     *
     * @return The result of the scenario.
     */
    @Override
    public LoginResult execute() {

        // This is a single-step scenario. doLogin always returns a final result, so isDone is true
        // here.
        LoginResult result = doLogin();

        if (isDone(result)) {
            return result;
        }

        Logger.e("Unexpected end of login scenario.");
        throw new IllegalStateException("Login scenario ended without a result");
    }

    /**
     * Log in using previously entered details.
     *
     * @return The result of the login attempt.
     */
    private LoginResult doLogin() {

        Logger.v("doLogin");
        final LoginResult result;

        final LoginTask.LoginTaskResult taskResult = LoginTask.execute(mContext, mCredentials, mSession);
        // Unmapped task results fall back to SERVICE_UNAVAILABLE, and the task result name is
        // logged.
        switch (taskResult) {
            case LOGGED_IN:
                result = LoginResult.LOGGED_IN;
                break;

            case UNKNOWN_USERNAME_OR_PASSWORD:
                result = LoginResult.UNKNOWN_USER_OR_PASSWORD;
                break;

            case SERVICE_UNAVAILABLE:
                Logger.v("doLogin: Service unavailable");
                result = LoginResult.SERVICE_UNAVAILABLE;
                break;

            default:
                Logger.v("Unexpected result of login: %s", taskResult.name());
                result = LoginResult.SERVICE_UNAVAILABLE;
                break;
        }
        return result;
    }

    private void clearCookies() {
        clearCookies(mSession);
    }

    private static void clearCookies(BackEndSession session) {
        session.setCookies(new ArrayList<>());
    }

    /**
     * NOT_DETERMINED_YET marks an unfinished scenario. Every other value ends it.
     */
    private static boolean isDone(final LoginResult result) {
        final boolean isDone = result != LoginResult.NOT_DETERMINED_YET;

        if (isDone) {
            Logger.v("Done with result: %s", result.name());
        }
        return isDone;
    }

    /**
     * Possible results from login attempts.
     */
    public enum LoginResult {

        /**
         * The result has not been determined yet. Should only be used internally.
         */
        NOT_DETERMINED_YET,

        /**
         * The service is not available at this point.
         */
        SERVICE_UNAVAILABLE,

        /**
         * The services are retrieved.
         */
        SERVICES_RETRIEVED,

        /**
         * The username or password is not known to the NavCloud service.
         */
        UNKNOWN_USER_OR_PASSWORD,

        /**
         * Logged in and associated.
         */
        LOGGED_IN_AND_ASSOCIATED,

        /**
         * Logged in.
         */
        LOGGED_IN,

        /**
         * Another unspecified error occurred.
         */
        GENERAL_ERROR,

        /**
         * Logged out.
         */
        LOGGED_OUT,
    }
}
