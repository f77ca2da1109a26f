/*
 * Talks to a token endpoint and a token-info endpoint over HTTP or HTTPS. logon and
 * refreshAccessToken POST form-encoded grants to the access token URL, and getUserId sends the
 * token as a query parameter to the token-info URL. Each call goes through the nested
 * IamHttpClient, which adds Basic client credentials, retries failures with backoff and maps
 * status codes to exceptions. The raw response text is then handed to the injected parser. Whether
 * TLS is used is decided once at construction, from the access token URL's scheme.
 */
package com.obsatro.navcloud.common.iam;

import com.obsatro.navcloud.common.HttpURLConnectionFactory;
import com.obsatro.navcloud.common.HttpUrlConnectionSupport;
import com.obsatro.navcloud.common.HttpsURLConnectionFactory;
import com.obsatro.navcloud.common.RetryableOperation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.net.ssl.SSLSocketFactory;

/**
 * IAM (Onboard) client.
 * Used to login and impersonate user by obtaining token for a user.
 *
 */
@ParametersAreNonnullByDefault
public class IamClient {
    /**
     * Both timeouts are 15000 ms and apply to each attempt, so one retried call can take several
     * times this long.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(15);
    private static final int DEFAULT_READ_TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(15);

    private final URL serverAccessTokenUrl;
    private final URL serverTokenInfoUrl;
    private final IdentityProviderResponseParser responseParser;
    private IamHttpClient httpClient;

    private IamClient(URL serverAccessTokenUrl,
                      URL serverTokenInfoUrl,
                      String clientId,
                      String clientSecret,
                      Base64Encoder base64Encoder,
                      IdentityProviderResponseParser responseParser,
                      @Nullable SSLSocketFactory sslSocketFactory) {
        this.serverAccessTokenUrl = serverAccessTokenUrl;
        this.serverTokenInfoUrl = serverTokenInfoUrl;
        this.responseParser = responseParser;
        // Only the access token URL's scheme picks the connection factory, and the token-info URL
        // uses the same one. If the access token URL is https, the token-info URL must be https
        // too, or createConnection throws IllegalArgumentException.
        httpClient = new IamHttpClient(clientId,
                                       clientSecret,
                                       base64Encoder,
                                       sslSocketFactory,
                                       HttpsURLConnectionFactory.isSecure(serverAccessTokenUrl));
    }

    public static IamClient create(URL serverAccessTokenUrl,
                                   URL serverTokenInfoUrl,
                                   String clientId,
                                   String clientSecret,
                                   Base64Encoder base64Encoder,
                                   IdentityProviderResponseParser responseParser,
                                   @Nullable SSLSocketFactory sslSocketFactory) {
        return new IamClient(serverAccessTokenUrl,
                             serverTokenInfoUrl,
                             clientId,
                             clientSecret,
                             base64Encoder,
                             responseParser,
                             sslSocketFactory);
    }
    
    /**
     * Provides a login method which returns an Onboard token based on a password.
     *
     * @return the token
     */
    public IamToken logon(String username, String password) throws IOException, BadCredentialException, IamException {
        try {
            // Both values are URL-encoded so characters such as & or = cannot split the form body.
            // For user "a b" and password "x&y", the body is
            // grant_type=password&username=a+b&password=x%26y.
            String body = String.format("grant_type=password&username=%s&password=%s",
                                        URLEncoder.encode(username, "UTF-8"),
                                        URLEncoder.encode(password, "UTF-8"));
            String response = httpClient.retrieveResponse(serverAccessTokenUrl, "POST", body);
            return responseParser.getToken(response);
        } catch (UnsupportedEncodingException ex) {
            throw new BadCredentialException(ex.getMessage());
        }
    }
    
    /**
     * Provides a way to get the userId from the onboard access token using tokeninfo
     *
     * @return the user id
     */  
    public String getUserId(String accessToken) throws IOException, BadCredentialException, IamException {
        // The token is URL-encoded and appended as the only query parameter, so serverTokenInfoUrl
        // must not already carry a query string.
        String response = httpClient.retrieveResponse(new URL(serverTokenInfoUrl.toString() + "?access_token="
                + URLEncoder.encode(String.valueOf(accessToken), "UTF-8")), "GET", null);
        return responseParser.getUserId(response);
    }

    /**
     * Provides a way to refresh an expired access token using a refresh token.
     *
     * @param refreshToken The refresh token. Not null
     * @return the new token
     */
    public IamToken refreshAccessToken(String refreshToken) throws IOException, BadCredentialException, IamException {
        // Uses the same endpoint and retry path as logon, but with the refresh_token grant.
        String body = String.format("grant_type=refresh_token&refresh_token=%s",
                                    URLEncoder.encode(String.valueOf(refreshToken), "UTF-8"));
        String response = httpClient.retrieveResponse(serverAccessTokenUrl, "POST", body);
        return responseParser.getToken(response);
    }

    /**
     * Performs one HTTP exchange per retrieveResponse call, wrapped in a RetryableOperation of up
     * to three attempts.
     */
    public static class IamHttpClient {
        private static final int REFRESH_RETRY_BACKOFF_INTERVAL = 5000; //5 seconds

        private final String clientId;
        private final String clientSecret;
        private final Base64Encoder base64Encoder;
        private final HttpURLConnectionFactory connectionFactory;

        public IamHttpClient(String clientId,
                             String clientSecret,
                             Base64Encoder base64Encoder,
                             @Nullable SSLSocketFactory sslSocketFactory, 
                             boolean secure) {
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            this.base64Encoder = base64Encoder;

            // A secure endpoint needs an explicit SSLSocketFactory; plain endpoints share the
            // singleton factory and ignore sslSocketFactory.
            if (secure) {
                if (sslSocketFactory == null) {
                    throw new IllegalArgumentException("A SSLSocketFactory must be passed for secure endpoints");
                }
                connectionFactory = new HttpsURLConnectionFactory(sslSocketFactory);
            } else {
                connectionFactory = HttpURLConnectionFactory.INSTANCE;
            }
        }

        /**
         * Sends a request to the given URL and returns the response body, retrying on failure.
         */
        public String retrieveResponse(final URL url, final String requestMethod, final @Nullable String body)
                throws IOException, BadCredentialException, IamException {
            // Each attempt opens a fresh connection inside the callable, so a retry never reuses a
            // connection from a failed attempt.
            RetryableOperation<String> fetchContentOperation = RetryableOperation.<String>create(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    HttpURLConnection urlConnection = null;
                    OutputStream outputStream = null;
                    try {
                        urlConnection = connectionFactory.createConnection(url);
                        urlConnection.setRequestMethod(requestMethod);
                        // setDoOutput has to be set before the connection is made, which is why it
                        // comes ahead of the headers and getOutputStream.
                        if (body != null) {
                            urlConnection.setDoOutput(true);
                        }
                        urlConnection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MILLIS);
                        urlConnection.setReadTimeout(DEFAULT_READ_TIMEOUT_MILLIS);
                        setHeaders(urlConnection);

                        if (body != null) {
                            outputStream = urlConnection.getOutputStream();
                            outputStream.write(body.getBytes("UTF-8"));
                        }

                        // The status chooses the outcome. A 200 returns the body, and 400 and 401
                        // become BadCredentialException with the server's error text when it is
                        // readable. Every other code becomes an IamException carrying that code.
                        int responseCode = HttpUrlConnectionSupport.retrieveResponseCode(urlConnection);
                        switch (responseCode) {
                            case 200:
                                return urlConnectionToString(urlConnection);
                            // The error stream is read so the server's message reaches the caller.
                            // If reading it fails, a fixed message is used instead. The inner
                            // BadCredentialException is not an IOException, so it passes this
                            // catch unchanged.
                            case 400:
                                try {
                                    String errorMessage = urlConnectionToString(urlConnection, true);
                                    throw new BadCredentialException("Wrong credentials are provided: " + errorMessage);
                                } catch (IOException e) {
                                    throw new BadCredentialException("Wrong credentials are provided");
                                }
                            case 401:
                                try {
                                    String errorMessage = urlConnectionToString(urlConnection, true);
                                    throw new BadCredentialException("Access Denied: " + errorMessage);
                                } catch (IOException e) {
                                    throw new BadCredentialException("Access Denied. Cannot get message.");
                                }
                            // IamException is listed as retryable below, so 500, 503 and every
                            // other code besides 200, 400 and 401 is retried.
                            case 500:
                            case 503:
                                throw new IamException("Internal server error", responseCode);
                            default:
                                throw new IamException("Unexpected response received", responseCode);
                        }
                    } finally {
                        // This runs on every attempt, including failed ones, so no connection is
                        // left open between retries.
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                            if (outputStream != null) {
                                outputStream.close();
                            }
                        }
                    }
                }
            }).withExponentialBackoff(REFRESH_RETRY_BACKOFF_INTERVAL);

            try {
                // There are three attempts in all. BadCredentialException is not in the retry
                // list, so a 400 or 401 ends the call at once. With the 5000 ms interval,
                // RetryableOperation waits 5000 * (int)((2^i - 1) / 2) ms before attempt i: i=1
                // gives (int)0.5 = 0, so 0 ms, and i=2 gives (int)1.5 = 1, so 5000 ms.
                return fetchContentOperation.retry(3, IamException.class, IOException.class);
            } catch (IamException ex) {
                throw ex;
            } catch (IOException ex) {
                throw ex;
            } catch (BadCredentialException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        private void setHeaders(HttpURLConnection urlConnection) throws IOException {
            // The header value is "Basic " followed by the Base64 of clientId:clientSecret in
            // UTF-8, rebuilt for every attempt.
            String encoded = base64Encoder.encode(String.format("%s:%s",
                                                                clientId,
                                                                clientSecret).getBytes("UTF-8"));
            urlConnection.setRequestProperty("Authorization", String.format("Basic %s",
                                                                            encoded));
            urlConnection.setRequestProperty("ContentType", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("Accept", "application/json");
        }

        /**
         * Reads the normal response body; the boolean overload selects the error stream for 4xx
         * bodies.
         */
        protected String urlConnectionToString(HttpURLConnection urlConnection) throws IOException {
            return urlConnectionToString(urlConnection, false);
        }

        @SuppressWarnings("resource")
        protected String urlConnectionToString(HttpURLConnection urlConnection, boolean isErrorStream) throws IOException {
            BufferedReader in = null;
            try {
                in = new BufferedReader(new InputStreamReader(isErrorStream ? urlConnection.getErrorStream() : urlConnection.getInputStream(), "UTF-8"));
                String inputLine;
                StringBuilder jsonStringBuilder = new StringBuilder();

                // readLine drops line terminators, so a multi-line body comes back joined into one
                // line: "{", "\"a\":1" and "}" on separate lines become {"a":1}.
                while ((inputLine = in.readLine()) != null) {
                    jsonStringBuilder.append(inputLine);
                }
                return jsonStringBuilder.toString();
            } finally {
                if (in != null) {
                    // Closing the reader also closes the underlying connection stream.
                    in.close();
                }
            }
        }

    }
}
