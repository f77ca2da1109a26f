/*
 * Maps a back-end login request to LOGGED_IN, UNKNOWN_USERNAME_OR_PASSWORD or SERVICE_UNAVAILABLE.
 * LoginRequestTask.execute posts the credentials and, for a 201 or 403 reply with cookies, stores
 * those cookies in the session. This class then decides on the result code and HTTP status. Only
 * SUCCESS with 201 CREATED counts as logged in. Any other reply that got through empties the
 * session cookies. Because BackEndSession.setCookies persists what it is given, this also
 * overwrites the stored cookies.
 */
package com.obsatro.mydrive.tomtomservices.tasks;

import android.content.Context;

import com.obsatro.mydrive.connections.connection.http.HttpStatusCode;
import com.obsatro.mydrive.connections.tasks.request.TaskRequestResult;
import com.obsatro.mydrive.connections.tasks.request.TaskRequestResultCode;
import com.obsatro.mydrive.tomtomservices.datamodel.UserCredentials;
import com.obsatro.mydrive.tomtomservices.tasks.request.be.BackEndSession;
import com.obsatro.mydrive.tomtomservices.tasks.request.be.LoginRequestTask;

import java.net.HttpCookie;
import java.util.ArrayList;

import nl.sylevia.commons.logging.Logger;

public class LoginTask {
    public enum LoginTaskResult {
        LOGGED_IN, UNKNOWN_USERNAME_OR_PASSWORD, SERVICE_UNAVAILABLE
    }

    public static LoginTaskResult execute(Context context, UserCredentials credentials, BackEndSession session) {
        Logger.d("execute");
        TaskRequestResult requestResult = LoginRequestTask.execute(context, session, credentials);

        LoginTaskResult result;
        if (callSuccessful(requestResult)) {
            if (tokensRetrievedByLoginCall(requestResult)) {
                result = LoginTaskResult.LOGGED_IN;
            } else {
                // Clear session wrong in memory cookies.
                session.setCookies(new ArrayList<HttpCookie>());
                result = LoginTaskResult.UNKNOWN_USERNAME_OR_PASSWORD;
            }
        } else {
            result = LoginTaskResult.SERVICE_UNAVAILABLE;
        }

        return result;
    }

    private static boolean callSuccessful(TaskRequestResult requestResult) {
        // && binds tighter than ||, so this reads as SUCCESS, or VALIDATION_FAILURE with a status
        // present. CONNECTION_FAILURE and INVALID_HTTP_RESPONSE fall through to
        // SERVICE_UNAVAILABLE.
        return TaskRequestResultCode.SUCCESS == requestResult.resultCode
                || TaskRequestResultCode.VALIDATION_FAILURE == requestResult.resultCode && requestResult.getHttpStatusCode().isPresent();
    }

    private static boolean tokensRetrievedByLoginCall(TaskRequestResult requestResult) {
        // The SUCCESS test short-circuits before get(), and SUCCESS results from LoginRequestTask
        // always carry the reply's status. For example, a 403 FORBIDDEN reply with cookies is
        // SUCCESS but not CREATED, so it ends as UNKNOWN_USERNAME_OR_PASSWORD.
        return TaskRequestResultCode.SUCCESS == requestResult.resultCode && requestResult.getHttpStatusCode().get() == HttpStatusCode.CREATED;
    }
}
