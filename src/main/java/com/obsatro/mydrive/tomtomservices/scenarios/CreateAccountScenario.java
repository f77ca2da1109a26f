package com.obsatro.mydrive.tomtomservices.scenarios;

import android.content.Context;

import com.google.common.base.Preconditions;
import com.obsatro.mydrive.tomtomservices.datamodel.UserCredentials;
import com.obsatro.mydrive.tomtomservices.tasks.CreateAccountTask;
import com.obsatro.mydrive.tomtomservices.tasks.LoginTask;
import com.obsatro.mydrive.tomtomservices.tasks.request.be.BackEndSession;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

/**
 * Scenario to create a user account for TomTom NavCloud.
 */
@Log(tag = "CreateAccountScenario")
public class CreateAccountScenario implements Scenario<CreateAccountScenario.CreateAccountResult> {

    private final Context mContext;

    private final UserCredentials mAccountDetails;

    private final BackEndSession mSession;

    public CreateAccountScenario(final Context context,
            final BackEndSession session,
            final UserCredentials accountDetails) {
        // accountDetails is not checked here. login() reads its fields, so callers must pass a
        // non-null value.
        Preconditions.checkArgument(context != null, "Context may not be null");
        Preconditions.checkArgument(session != null, "Session must not be null");

        mContext = context;
        mSession = session;
        mAccountDetails = accountDetails;
    }

    /**
     * Create a user account with the TomTom service.
     *
     * @param context        The context to use.
     * @param session        The back-end session.
     * @param accountDetails The account details - the user's name and password.
     * @return The result of the creation.
     */
    public static CreateAccountScenario.CreateAccountResult createUser(final Context context, final BackEndSession session,
                                                                       final UserCredentials accountDetails) {
        // Only argument failures are caught, and they map to SERVICE_UNAVAILABLE. The
        // IllegalStateException that execute() can throw is not caught.
        CreateAccountScenario.CreateAccountResult createAccountResult;
        try {
            final CreateAccountScenario scenario = new CreateAccountScenario(context, session, accountDetails);
            createAccountResult = scenario.execute();
        } catch (final IllegalArgumentException e) {
            Logger.w(e, "Cannot create account");
            createAccountResult = CreateAccountResult.SERVICE_UNAVAILABLE;
        }
        return createAccountResult;
    }

    /**
     * The possible result types.
     */
    public enum CreateAccountResult {
        /**
         * The result has not been determined yet. Should only be used internally.
         */
        NOT_DETERMINED_YET,

        /**
         * The service is not available
         */
        SERVICE_UNAVAILABLE,

        /**
         * The user already exists
         */
        USER_EXISTS,

        /**
         * The user's login failed after creation
         */
        LOGIN_FAILED,

        /**
         * The user is logged in.
         */
        LOGGED_IN,

        /**
         * The user is logged in and associated.
         */
        ASSOCIATED,

        /**
         * Another unexpected error occurred.
         */
        GENERAL_ERROR

    }


    /**
     * Execute the scenario.
     */
    @Override
    public CreateAccountResult execute() {

        // Creation must come first. Login is tried only when createUser returned
        // NOT_DETERMINED_YET, which happens only for a CREATED task result.
        CreateAccountResult result = createUser();

        if (isDone(result)) {
            return result;
        }

        result = login();

        if (isDone(result)) {
            return result;
        }

        // login() never returns NOT_DETERMINED_YET, so this is reached only if that mapping
        // changes.
        Logger.e("Unexpected end of login scenario.");
        throw new IllegalStateException("Login scenario ended without a result");
    }

    /**
     * Log in with the previously entered details.
     *
     * @return result.
     */
    private CreateAccountResult login() {

        // A new credentials object carries the same username and password into LoginTask.
        final UserCredentials credentials = new UserCredentials(mAccountDetails.username, mAccountDetails.password);
        final LoginTask.LoginTaskResult taskResult = LoginTask.execute(mContext, credentials, mSession);

        final CreateAccountResult accountResult;

        // Any login outcome other than the two named ones is reported as SERVICE_UNAVAILABLE.
        switch (taskResult) {
            case LOGGED_IN:
                accountResult = CreateAccountResult.LOGGED_IN;
                break;

            case UNKNOWN_USERNAME_OR_PASSWORD:
                accountResult = CreateAccountResult.LOGIN_FAILED;
                break;

            default:
                accountResult = CreateAccountResult.SERVICE_UNAVAILABLE;
                break;
        }
        return accountResult;
    }

    /**
     * Creates a user account.
     *
     * @return result of creation.
     */
    private CreateAccountResult createUser() {
        Logger.d("Creating user");
        final CreateAccountTask.CreateAccountTaskResult taskResult = CreateAccountTask.execute(mContext, mAccountDetails, mSession);
        final CreateAccountResult accountResult;
        switch (taskResult) {
            case CREATED:
                // No result yet, continue scenario
                accountResult = CreateAccountResult.NOT_DETERMINED_YET;
                break;

            case USER_EXISTS:
                accountResult = CreateAccountResult.USER_EXISTS;
                break;

            // Every other task result, not only outages, is reported as SERVICE_UNAVAILABLE.
            default:
                accountResult = CreateAccountResult.SERVICE_UNAVAILABLE;
                break;
        }
        return accountResult;
    }

    /**
     * NOT_DETERMINED_YET is the only value that lets the scenario continue to the next step.
     */
    private boolean isDone(final CreateAccountResult result) {
        final boolean isDone = result != CreateAccountResult.NOT_DETERMINED_YET;

        if (isDone) {
            Logger.v("Done with result: %s", result.name());
        }
        return isDone;
    }
}
