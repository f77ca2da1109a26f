/*
 * Logs out by replacing the back-end session's cookies with an empty list and reporting
 * LOGGED_OUT. The static logout builds the scenario and turns a rejected null context or session
 * into a SERVICE_UNAVAILABLE result rather than an exception.
 */
package com.obsatro.mydrive.tomtomservices.scenarios;

import android.content.Context;

import com.google.common.base.Preconditions;
import com.obsatro.mydrive.tomtomservices.tasks.request.be.BackEndSession;

import java.util.ArrayList;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

@Log(tag = "LogoutScenario")
public class LogoutScenario implements Scenario<LoginScenario.LoginResult> {

    private final Context mContext;

    private final BackEndSession mSession;

    public LogoutScenario(final Context context,
            final BackEndSession session) {
        Preconditions.checkArgument(context != null, "Context may not be null");
        Preconditions.checkArgument(session != null, "Session must not be null");

        mContext = context;
        mSession = session;
    }

    /**
     * Log out from TomTom NavCloud.
     */
    public static LoginScenario.LoginResult logout(final Context context, final BackEndSession session) {
        LoginScenario.LoginResult logoutResult;
        try {
            final LogoutScenario scenario = new LogoutScenario(context, session);

            logoutResult = scenario.execute();

        } catch (final IllegalArgumentException e) {
            Logger.w(e, "Cannot login");
            logoutResult = LoginScenario.LoginResult.SERVICE_UNAVAILABLE;
        }
        return logoutResult;
    }

    /**
     * Execute the scenario.
     *
     * @return The result of the scenario.
     */
    @Override
    public LoginScenario.LoginResult execute() {

        clearCookies();

        // The result is always LOGGED_OUT, whatever the session held before.
        return LoginScenario.LoginResult.LOGGED_OUT;
    }

    private void clearCookies() {
        mSession.setCookies(new ArrayList<>());
    }

}
