/*
 * Posts form-encoded credentials to the session host followed by HTTP_PATH. On an expected reply
 * it stores the reply's cookies in the session, which BackEndSession also persists. A reply is
 * valid only with status 201 or 403 and at least one cookie. Valid replies give SUCCESS with the
 * status, other replies give INVALID_HTTP_RESPONSE, and no reply gives CONNECTION_FAILURE.
 * executeRequest throws MalformedURLException, and the static execute turns that and certificate
 * failures into CONNECTION_FAILURE.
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

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.Set;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

@Log(tag = "LoginRequestTask")
public class LoginRequestTask extends TomTomBackEndTask {

	private static final HttpMethod HTTP_METHOD = HttpMethod.POST;
	public static String HTTP_PATH = "mobile/auth/login";
	/**
	 * 403 counts as expected so LoginTask can report wrong credentials. It turns SUCCESS with 403
	 * into UNKNOWN_USERNAME_OR_PASSWORD.
	 */
	private static final Set<HttpStatusCode> EXPECTED_RESPONSE_CODES = ImmutableSet.of(HttpStatusCode.CREATED, HttpStatusCode.FORBIDDEN);

	private final BackEndSession mSession;
	private final UserCredentials mCredentials;

	private HttpRequest mHttpRequest;

	LoginRequestTask(AbstractHttpConnection http, HttpRequest request, BackEndSession session) {
		super(http, request);
		this.mHttpRequest = request;
		mSession = session;
		// createHttpRequest reads mCredentials only when no request was given, so this constructor
		// relies on its preset request.
		mCredentials = null;
	}

	private LoginRequestTask(Context context, BackEndSession session, UserCredentials credentials) throws CertificateException {
		super(context);
		mSession = session;
		mCredentials = credentials;
	}

	public static TaskRequestResult execute(Context context, BackEndSession session, UserCredentials credentials) {
		LoginRequestTask task;
		TaskRequestResult result;
		try {
			task = new LoginRequestTask(context, session, credentials);
			result = task.executeRequest();
		} catch (CertificateException e) {
			Logger.e("Certificate not valid. connection will never be successful");
			result = new TaskRequestResult(TaskRequestResultCode.CONNECTION_FAILURE, null);
		} catch (MalformedURLException e) {
			Logger.e("Url used by task not valid. connection will never be successful");
			Logger.e(e.toString());
			result = new TaskRequestResult(TaskRequestResultCode.CONNECTION_FAILURE, null);
		}
		return result;
	}

	/**
	 * Any MalformedURLException propagates to the caller; only the static execute converts it into
	 * a result.
	 */
	TaskRequestResult executeRequest() throws MalformedURLException {
		HttpRequest httpRequest = createHttpRequest();
		Optional<HttpReply> httpReply = execute(httpRequest);

		return httpReply.isPresent() ? onHttpReply(httpReply.get()) : onConnectionFailed();
	}

	private TaskRequestResult onConnectionFailed() {
		return new TaskRequestResult(TaskRequestResultCode.CONNECTION_FAILURE, null);
	}

	private TaskRequestResult onHttpReply(HttpReply httpReply) {
		TaskRequestResult result;

		Optional<HttpStatusCode> httpStatusCode = Optional.of(httpReply.getResponseCode());
		if (responseIsValid(httpReply)) {
			// Even if status code is not success, extract the cookies in case
			// they are present.
			if (!httpReply.getCookies().isEmpty()) {
				// Cookies are stored for both 201 and 403 replies. Going through
				// BackEndSession.setCookies also persists them, and LoginTask later empties them
				// for a 403.
				mSession.setCookies(httpReply.getCookies());
				
				result = new TaskRequestResult(TaskRequestResultCode.SUCCESS, httpStatusCode.orNull());
			} else {
				result = new TaskRequestResult(TaskRequestResultCode.VALIDATION_FAILURE, httpStatusCode.orNull());
			}
		} else {
			result = new TaskRequestResult(TaskRequestResultCode.INVALID_HTTP_RESPONSE, httpStatusCode.orNull());
		}
		
		return result;
	}

	private boolean responseIsValid(HttpReply httpReply) {
		// A reply needs both conditions. For example, a 201 reply without cookies is treated as
		// INVALID_HTTP_RESPONSE, and LoginTask reports it as service unavailable.
		return EXPECTED_RESPONSE_CODES.contains(httpReply.getResponseCode()) && !httpReply.getCookies().isEmpty();
	}

	private HttpRequest createHttpRequest() throws MalformedURLException {
		if (mHttpRequest == null) {
			mHttpRequest = new HttpRequest();
			mHttpRequest.url = createUrl();
			mHttpRequest.method = HTTP_METHOD;
			mHttpRequest.session = Optional.of(mSession);
			mHttpRequest.contentType = Optional.of("application/x-www-form-urlencoded");
			// Needs non-null credentials, which only the private constructor supplies.
			mHttpRequest.requestBody = Optional.of(mCredentials.getUrlEncodedRequestString());
			mHttpRequest.timeoutMillis = getDefaultBackEndRequestTimeoutMillis();
		}
		
		return mHttpRequest;
	}

	private URL createUrl() throws MalformedURLException {
		// HTTP_PATH is appended directly, so the host must end in '/'. For example, "abc/" gives
		// "abc/mobile/auth/login".
		return new URL(String.format("%s%s", mSession.getHost(), HTTP_PATH));
	}
}
