/*
 * Posts account details as Atom XML to the session host followed by "mobile/user" and reduces the
 * outcome to a TaskRequestResult. execute builds the task with the back-end certificate and runs
 * executeRequest. A certificate or URL failure and a missing reply give CONNECTION_FAILURE, and an
 * XML failure gives PARSE_FAILURE. A reply gives SUCCESS only for 201 or 409, otherwise
 * INVALID_HTTP_RESPONSE, and both carry the status. The package-private constructor takes a ready
 * connection and request, which createHttpRequest then reuses as given.
 */
package com.obsatro.mydrive.tomtomservices.tasks.request.be;

import android.content.Context;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.obsatro.mydrive.connections.connection.AbstractHttpConnection;
import com.obsatro.mydrive.connections.connection.http.HttpMethod;
import com.obsatro.mydrive.connections.connection.http.HttpReply;
import com.obsatro.mydrive.connections.connection.http.HttpRequest;
import com.obsatro.mydrive.connections.connection.http.HttpStatusCode;
import com.obsatro.mydrive.connections.tasks.request.TaskRequestResult;
import com.obsatro.mydrive.connections.tasks.request.TaskRequestResultCode;
import com.obsatro.mydrive.tomtomservices.datamodel.UserCredentials;
import com.obsatro.mydrive.xml.home.createaccount.CreateAccount;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.Set;

import nl.sylevia.commons.logging.Logger;

public class CreateAccountRequestTask extends TomTomBackEndTask {

	private static final String HTTP_PATH = "mobile/user";
	private static final HttpMethod HTTP_METHOD = HttpMethod.POST;
	/**
	 * 409 counts as expected so that CreateAccountTask can report an existing user instead of a
	 * service failure.
	 */
	private static final Set<HttpStatusCode> EXPECTED_HTTP_RESPONSE_CODES = ImmutableSet.of(HttpStatusCode.CREATED,
			HttpStatusCode.CONFLICT);
	private final BackEndSession mSession;
	private final UserCredentials mAccountDetails;
	/**
	 * Built lazily on the first createHttpRequest call and reused afterwards, so repeated
	 * executions send the same request object.
	 */
	private HttpRequest mHttpRequest;

	CreateAccountRequestTask(AbstractHttpConnection http, HttpRequest request, BackEndSession session) {
		super(http, request);
		this.mHttpRequest = request;
		mSession = session;
		// With a preset request createXml never runs, so the null account details are never read.
		mAccountDetails = null;
	}

	private CreateAccountRequestTask(Context context, BackEndSession session, UserCredentials accountDetails)
			throws CertificateException {
		super(context);
		mSession = session;
		mAccountDetails = accountDetails;
	}

	public static TaskRequestResult execute(final Context context, final BackEndSession session,
			final UserCredentials accountDetails) {
		CreateAccountRequestTask task;
		TaskRequestResult result;
		try {
			task = new CreateAccountRequestTask(context, session, accountDetails);
			result = task.executeRequest();
		} catch (CertificateException e) {
			Logger.w(e, "Could not create user");
			// Failure results carry no HTTP status, which CreateAccountTask treats as service
			// unavailable.
			result = new TaskRequestResult(TaskRequestResultCode.CONNECTION_FAILURE, null);
		}
		return result;
	}

	public TaskRequestResult executeRequest() {
		TaskRequestResult result;
		try {
			HttpRequest httpRequest = createHttpRequest();
			Optional<HttpReply> httpReply = execute(httpRequest);

			// An absent reply means the connection returned nothing, not an HTTP error.
			result = httpReply.isPresent() ? onHttpReply(httpReply.get()) : onConnectionFailed();
		} catch (MalformedURLException e) {
			Logger.w(e, "Will not execute request to create user because of url could not be constructed");
			result = new TaskRequestResult(TaskRequestResultCode.CONNECTION_FAILURE, null);
		} catch (ParseException e) {
			Logger.w(e, "Will not execute request to create user because of parse exception for xml in post data");
			result = new TaskRequestResult(TaskRequestResultCode.PARSE_FAILURE, null);
		}

		return result;
	}

	private TaskRequestResult onHttpReply(HttpReply httpReply) {
		// Optional.of rejects null, so the reply must carry a response code. orNull then just
		// yields that code.
		Optional<HttpStatusCode> httpStatusCode = Optional.of(httpReply.getResponseCode());
		return responseIsValid(httpReply) ? new TaskRequestResult(TaskRequestResultCode.SUCCESS,
				httpStatusCode.orNull()) : new TaskRequestResult(TaskRequestResultCode.INVALID_HTTP_RESPONSE,
				httpStatusCode.orNull());
	}

	private TaskRequestResult onConnectionFailed() {
		return new TaskRequestResult(TaskRequestResultCode.CONNECTION_FAILURE, null);
	}

	private boolean responseIsValid(HttpReply httpReply) {
		return EXPECTED_HTTP_RESPONSE_CODES.contains(httpReply.getResponseCode());
	}

	private HttpRequest createHttpRequest() throws MalformedURLException, ParseException {
		if (mHttpRequest == null) {
			mHttpRequest = new HttpRequest();
			mHttpRequest.url = createUrl();
			mHttpRequest.method = HTTP_METHOD;
			mHttpRequest.session = Optional.of(mSession);
			mHttpRequest.contentType = Optional.of("Application/atom+xml");
			mHttpRequest.requestBody = Optional.of(createXml());
			// 25 seconds, from TomTomBackEndTask.
			mHttpRequest.timeoutMillis = getDefaultBackEndRequestTimeoutMillis();
		}
		return mHttpRequest;
	}

	private URL createUrl() throws MalformedURLException {
		// The host must end with '/', which fixUrlPath ensures for hosts set through setPndInfo.
		// For example, "abc/" gives "abc/mobile/user".
		return new URL(String.format("%s%s", mSession.getHost(), HTTP_PATH));
	}

	private String createXml() throws ParseException {
		CreateAccount createAccount = new CreateAccount(mAccountDetails);
		return createAccount.toXml();
	}

}
