/*
 * Turns a back-end create-account request into one of three outcomes. It calls
 * CreateAccountRequestTask.execute and treats any result that is not SUCCESS with a status code as
 * SERVICE_UNAVAILABLE. Among successful results, HTTP 409 CONFLICT means the user already exists.
 * Any other successful status, which the request task limits to 201 CREATED, means the account was
 * created.
 */
package com.obsatro.mydrive.tomtomservices.tasks;

import android.content.Context;

import com.obsatro.mydrive.connections.connection.http.HttpStatusCode;
import com.obsatro.mydrive.connections.tasks.request.TaskRequestResult;
import com.obsatro.mydrive.connections.tasks.request.TaskRequestResultCode;
import com.obsatro.mydrive.tomtomservices.datamodel.UserCredentials;
import com.obsatro.mydrive.tomtomservices.tasks.request.be.BackEndSession;
import com.obsatro.mydrive.tomtomservices.tasks.request.be.CreateAccountRequestTask;

public class CreateAccountTask {
	
	public enum CreateAccountTaskResult {
		USER_EXISTS, CREATED, SERVICE_UNAVAILABLE
	}

	public static CreateAccountTaskResult execute(Context context, UserCredentials accountDetails, BackEndSession session) {
		TaskRequestResult requestResult = CreateAccountRequestTask.execute(context, session, accountDetails);
		
		CreateAccountTaskResult result;
		// Checking success first matters: isSuccesful also requires the status to be present, so
		// userExists calls get() only on a present status.
		if (!isSuccesful(requestResult)) {
			result = CreateAccountTaskResult.SERVICE_UNAVAILABLE;
		} else {
			result = userExists(requestResult) ? CreateAccountTaskResult.USER_EXISTS : CreateAccountTaskResult.CREATED;
		}
		return result;
	}

	private static boolean userExists(TaskRequestResult requestResult) {
		return requestResult.httpStatusCode.get() == HttpStatusCode.CONFLICT;
	}

	private static boolean isSuccesful(TaskRequestResult requestResult) {
		// Both parts are needed. A CONNECTION_FAILURE or PARSE_FAILURE result carries no status,
		// and an INVALID_HTTP_RESPONSE one is not SUCCESS.
		return requestResult.resultCode == TaskRequestResultCode.SUCCESS && requestResult.httpStatusCode.isPresent();
	}
}
