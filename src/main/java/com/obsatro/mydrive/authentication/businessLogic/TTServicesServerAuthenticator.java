/*
 * Talks to the services server over HTTPS with OkHttp: login posts a username and password form,
 * and createAccount posts an Atom XML document built from UserCredentials. Each call builds its
 * own client around a certificate from CertificateCache, forms its URL from getHost plus an
 * endpoint path, and runs the request synchronously. It then maps the HTTP status either to a
 * return or to a specific exception. A successful login returns the Set-Cookie header values
 * serialized with StringSerializer, and getHttpCookiesFromStrings turns the deserialized list back
 * into HttpCookie objects.
 */
package com.obsatro.mydrive.authentication.businessLogic;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obsatro.mydrive.authentication.model.DuplicatedEmailException;
import com.obsatro.mydrive.authentication.model.InvalidCredentialsException;
import com.obsatro.mydrive.authentication.model.InvalidEmailException;
import com.obsatro.mydrive.authentication.model.TTServicesServerErrorException;
import com.obsatro.mydrive.authentication.model.TTUpdateServicesServerErrorException;
import com.obsatro.mydrive.connections.connection.CertificateCache;
import com.obsatro.mydrive.connections.connection.CustomTrustManager;
import com.obsatro.mydrive.tomtomservices.R;
import com.obsatro.mydrive.tomtomservices.datamodel.UserCredentials;
import com.obsatro.mydrive.xml.home.createaccount.CreateAccount;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * This class contains logic for contacting the TomTom Services Server.
 */

public class TTServicesServerAuthenticator {

    /**
     * Endpoint paths are appended directly to the host, so the host must end with a slash: a host
     * of "X/" gives "X/mobile/auth/login".
     */
    private static final String LOGIN_ENDPOINT = "mobile/auth/login";
    private static final String CREATE_ACCOUNT_ENDPOINT = "mobile/user";
    private static final String LOGIN_USERNAME_PARAMETER_KEY = "username";
    private static final String LOGIN_PASSWORD_PARAMETER_KEY = "password";

    private static final String REQUEST_MEDIA_TYPE = "Application/atom+xml; charset=utf-8";

    /**
     * All three timeouts are in seconds and are applied in getOkHttpClient.
     */
    private static final int NETWORK_WRITE_TIMEOUT = 10;
    private static final int NETWORK_READ_TIMEOUT = 30;
    private static final int CONNECT_TIMEOUT = 10;

    /**
     * When non-null, this overrides the URL from resources in getHost.
     */
    @Nullable
    private static String BASE_URL;

    @NonNull
    public static String login(@NonNull final Context context,
                               @NonNull final String accountName,
                               @NonNull final String password)
    throws IOException, InvalidCredentialsException, TTUpdateServicesServerErrorException, TTServicesServerErrorException, NoSuchAlgorithmException, KeyManagementException, CustomTrustManager.TrustManagerInitializationException, CertificateException {

        final OkHttpClient client = getOkHttpClient(context);


        final RequestBody requestForm = new FormBody.Builder()
                .add(LOGIN_USERNAME_PARAMETER_KEY, accountName)
                .add(LOGIN_PASSWORD_PARAMETER_KEY, password)
                .build();

        final Request request = new Request.Builder()
                .url(getLoginUrl(context))
                .post(requestForm)
                .build();

        // execute blocks the calling thread until a response arrives or a timeout fires, so on
        // Android this must not run on the main thread.
        final Response response = client.newCall(request).execute();

        // Only 201 counts as success; any status not listed, including 200, ends in a generic
        // IOException.
        switch (response.code()) {

            case HttpURLConnection.HTTP_CREATED: {
                // Serializes the raw Set-Cookie strings as an ArrayList; a caller that
                // deserializes it can rebuild the cookies with getHttpCookiesFromStrings.
                return StringSerializer.toString(getHttpCookies(response));
            }

            case HttpURLConnection.HTTP_FORBIDDEN: {
                throw new InvalidCredentialsException("Invalid user/password combinations or unknown user id");
            }

            case HttpURLConnection.HTTP_GONE: {
                throw new TTUpdateServicesServerErrorException("Failed to Complete Request. Server Replied with 410: An update may be needed to continue using this service");
            }

            case HttpURLConnection.HTTP_BAD_METHOD: {
                throw new TTServicesServerErrorException("Login request not allowed: firewall misconfiguration or client error by calling the wrong method");
            }

            case HttpURLConnection.HTTP_INTERNAL_ERROR: {
                throw new TTServicesServerErrorException("Unspecified error: INTERNAL_SERVER_ERROR");
            }

            default: {
                throw new IOException("Unspecified network error");
            }
        }
    }

    /**
     * Collects the raw values of the response's Set-Cookie headers.
     */
    private static ArrayList<String> getHttpCookies(final Response response) {
        // OkHttp returns an empty list when no Set-Cookie header is present, so the result is
        // empty rather than null.
        final List<String> cookiesAsStrings = response.headers("Set-Cookie");
        final ArrayList<String> cookies = new ArrayList<>(cookiesAsStrings.size());
        // The values are copied into an ArrayList because StringSerializer needs a Serializable
        // type, which the List interface does not guarantee.
        cookies.addAll(cookiesAsStrings);

        return cookies;
    }

    /**
     * Expects the list that login produced, after deserialization. HttpCookie.parse can yield
     * several cookies from one header, so the result may be longer than the input; a malformed
     * header throws IllegalArgumentException.
     */
    public static ArrayList<HttpCookie> getHttpCookiesFromStrings(final ArrayList<String> cookies) {
        final ArrayList<HttpCookie> httpCookies = new ArrayList<>(cookies.size());

        for (final String cookie : cookies) {
            httpCookies.addAll(HttpCookie.parse(cookie));
        }

        return httpCookies;
    }

    public static void createAccount(@NonNull final Context context, @NonNull final UserCredentials userCredentials)
    throws CustomTrustManager.TrustManagerInitializationException, NoSuchAlgorithmException, KeyManagementException, ParseException, IOException, InvalidEmailException, DuplicatedEmailException, TTServicesServerErrorException, CertificateException {

        final OkHttpClient client = getOkHttpClient(context);

        final MediaType XML = MediaType.parse(REQUEST_MEDIA_TYPE);

        final String body = createXml(userCredentials);

        final Request request = new Request.Builder()
                .url(getCreateAccountUrl(context))
                .post(RequestBody.create(XML, body))
                .build();

        // This is the same blocking call as in login; only 201 means the account was created.
        final Response response = client.newCall(request).execute();

        switch (response.code()) {

            case HttpURLConnection.HTTP_CREATED: {
                return;
            }

            // A 400 is reported as a rejected email, and a 409 as an email that already has an
            // account.
            case HttpURLConnection.HTTP_BAD_REQUEST: {
                throw new InvalidEmailException("ATOM parse error, invalid email format");
            }

            case HttpURLConnection.HTTP_CONFLICT: {
                throw new DuplicatedEmailException("Contact already exists");
            }

            case HttpURLConnection.HTTP_INTERNAL_ERROR: {
                throw new TTServicesServerErrorException("Unspecified error: INTERNAL_SERVER_ERROR");
            }

            default: {
                throw new IOException("Unspecified network error");
            }
        }
    }

    @NonNull
    private static OkHttpClient getOkHttpClient(@NonNull final Context context)
    throws NoSuchAlgorithmException, CustomTrustManager.TrustManagerInitializationException, KeyManagementException, CertificateException {
        // The trust manager gets a one-element set holding the certificate from CertificateCache,
        // and the same instance is handed to OkHttp with the socket factory it backs. A new
        // context and client are built on every request.
        final CustomTrustManager trustManager =
                new CustomTrustManager(Collections.singleton(CertificateCache.getTomTomCertificate(context)));
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        // Passing null key managers and a null random source makes the platform defaults apply.
        sslContext.init(null, new TrustManager[]{ trustManager }, null);
        final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

        // Failed connections are not retried, so a dropped connection surfaces as an IOException
        // from execute; redirects to HTTPS are followed.
        return new OkHttpClient.Builder()
                .sslSocketFactory(sslSocketFactory, trustManager)
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(NETWORK_WRITE_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(NETWORK_READ_TIMEOUT, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .followSslRedirects(true)
                .build();
    }

    @NonNull
    private static String getLoginUrl(@NonNull final Context context) {
        return getHost(context) + LOGIN_ENDPOINT;
    }

    @NonNull
    private static String getCreateAccountUrl(@NonNull final Context context) {
        return getHost(context) + CREATE_ACCOUNT_ENDPOINT;
    }

    @NonNull
    public static String getHost(@NonNull final Context context) {
        // AuthenticatorManager also uses this as the Retrofit base URL, so both request paths
        // reach the same host.
        return BASE_URL != null ? BASE_URL : context.getResources().getString(R.string.tomtom_services_url);
    }

    /**
     * A ParseException from building the XML propagates out of createAccount before any request is
     * sent.
     */
    private static String createXml(@NonNull final UserCredentials accountDetails) throws ParseException {
        final CreateAccount createAccount = new CreateAccount(accountDetails);
        return createAccount.toXml();
    }


}
