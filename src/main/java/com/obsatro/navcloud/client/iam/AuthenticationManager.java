/*
 * Creates OAuth credentials by logging on to an identity provider through an IamClient, and
 * refreshes them later. Endpoints, client id, secret and provider id come from constructor
 * arguments or from properties read once at class load. The IamClient is built with an SSL socket
 * factory from a PinningTrustManager over two authority keys, Guava base64 encoding and Gson
 * response parsing. Bad credentials become CredentialException, while provider and I/O errors
 * become ConnectException with the cause attached.
 */
package com.obsatro.navcloud.client.iam;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.BaseEncoding;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.obsatro.navcloud.client.CredentialException;
import com.obsatro.navcloud.client.domain.OAuth;
import com.obsatro.navcloud.client.domain.ProviderToken;
import com.obsatro.navcloud.client.security.Authorities;
import com.obsatro.navcloud.client.security.PinningTrustManager;
import com.obsatro.navcloud.common.PropertiesLoader;
import com.obsatro.navcloud.common.iam.BadCredentialException;
import com.obsatro.navcloud.common.iam.Base64Encoder;
import com.obsatro.navcloud.common.iam.IamClient;
import com.obsatro.navcloud.common.iam.IamException;
import com.obsatro.navcloud.common.iam.IamToken;
import com.obsatro.navcloud.common.iam.IdentityProviderResponseParser;
import com.obsatro.navcloud.common.security.SSLSocketFactoryUtils;
import com.obsatro.navcloud.common.security.SubjectPublicKeyInfo;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.net.ssl.SSLSocketFactory;

/**
 * A factory class for OAuth (NavCloud credentials). OAuth is created for a user by means of {@link #logon(String, String)}.
 */
@ParametersAreNonnullByDefault
public class AuthenticationManager {
    
    /**
     * These defaults are evaluated during class initialization. A malformed URL property makes
     * getUrl throw, which surfaces as ExceptionInInitializerError on first use of the class.
     */
    private static final URL DEFAULT_ACCESS_TOKEN_URL = getUrl(PropertiesLoader.getProperty("oauth.accesstoken.url"));
    private static final URL DEFAULT_TOKENINFO_URL = getUrl(PropertiesLoader.getProperty("oauth.tokeninfo.url"));
    private static final String DEFAULT_CLIENT_ID = PropertiesLoader.getProperty("oauth.client.id");
    private static final String DEFAULT_CLIENT_SECRET = PropertiesLoader.getProperty("oauth.client.secret");
    private static final String DEFAULT_PROVIDER_ID = PropertiesLoader.getProperty("oauth.provider.id");

    /**
     * Maps lower-case underscore JSON keys to camelCase fields; for example, a field named
     * accessToken is read from the key access_token.
     */
    private static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    /**
     * This instance initializer runs before the constructor body, so the set is already populated
     * when the constructor builds the trust manager.
     */
    private ImmutableSet<SubjectPublicKeyInfo> pinnedAuthorities = ImmutableSet.of(
            SubjectPublicKeyInfo.valueOf(Authorities.DIGICERT_HIGH_ASSURANCE_ROOT),
            SubjectPublicKeyInfo.valueOf(Authorities.VERISIGN_ROOT));

    private final URL oauthTokeninfoUrl;
    
    private final URL oauthLogonUrl;
    
    private final IamClient oauthClient;
    
    private final String providerId;
    
    public AuthenticationManager(URL oauthLogonUrl, URL oauthTokenInfoUrl, String clientId, String clientSecret, String providerId) {
        this.oauthTokeninfoUrl = Preconditions.checkNotNull(oauthTokenInfoUrl);
        this.oauthLogonUrl = Preconditions.checkNotNull(oauthLogonUrl);
        // createIamClient reads oauthLogonUrl and oauthTokeninfoUrl, so both must be assigned
        // before this call. providerId is not null-checked.
        this.oauthClient = createIamClient(clientId, clientSecret,
                SSLSocketFactoryUtils.createSSLSocketFactory(PinningTrustManager.create(pinnedAuthorities)));
        this.providerId = providerId;
   }

    private static URL getUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }
    
    public AuthenticationManager() {
        this(DEFAULT_ACCESS_TOKEN_URL, DEFAULT_TOKENINFO_URL, DEFAULT_CLIENT_ID, DEFAULT_CLIENT_SECRET, DEFAULT_PROVIDER_ID);
    }
    
    public AuthenticationManager(URL oauthLogonUrl, URL oauthTokenInfoUrl, String clientId, String clientSecret) {
        this(oauthLogonUrl, oauthTokenInfoUrl, clientId, clientSecret, DEFAULT_PROVIDER_ID);
    }

    /**
     * The access token from the logon is reused to look up the user id. The provider token pairs
     * the access and refresh tokens from the same response.
     */
    public OAuth logon(final String username, final String password) throws CredentialException, ConnectException {
        try {
            final IamToken iamToken = oauthClient.logon(username, password);
            final String userId = oauthClient.getUserId(iamToken.getAccessToken());
            final ProviderToken providerToken = getProviderToken(iamToken);
            return new OAuth(providerId, userId, providerToken, username);
        } catch (BadCredentialException e) {
            throw new CredentialException("Logon failed", e);
        } catch (IamException e) {
            throw newConnectionException(e, "Authentication provider is not reachable");
        } catch (IOException e) {
            throw newConnectionException(e, "Reading from Authentication provider failed");
        }
    }
    
    public OAuth refreshToken(final OAuth existingCredentials) throws CredentialException, ConnectException {
        try {
            // Only the refresh token of the existing credentials is sent. The result is built from
            // existingCredentials with the new provider token.
            final IamToken iamToken = oauthClient.refreshAccessToken(existingCredentials.getToken().getRefreshToken());
            final ProviderToken newAccessToken = getProviderToken(iamToken);
            return existingCredentials.withProviderToken(newAccessToken);
        } catch (BadCredentialException e) {
            throw new CredentialException("Refresh failed", e);
        } catch (IamException e) {
            throw newConnectionException(e, "Authentication provider is not reachable");
        } catch (IOException e) {
            throw newConnectionException(e, "Reading from Authentication provider failed");
        }
    }
    
    private ConnectException newConnectionException(Exception e, String message) {
        // ConnectException has no constructor that takes a cause, so the cause is attached with
        // initCause.
        ConnectException ce = new ConnectException(message);
        ce.initCause(e);
        return ce;
    }
    
    private ProviderToken getProviderToken(IamToken iamToken) {
        return new ProviderToken(iamToken.getAccessToken(), iamToken.getRefreshToken());
    }
    
    /**
     * The Base64Encoder and IdentityProviderResponseParser adapt Guava and Gson to the interfaces
     * IamClient.create expects. sslSocketFactory may be null.
     */
    IamClient createIamClient(String clientId, String clientSecret, @Nullable SSLSocketFactory sslSocketFactory) {
        return IamClient.create(oauthLogonUrl, oauthTokeninfoUrl, clientId, clientSecret, new Base64Encoder() {

            @Override
            public String encode(byte[] data) {
                return BaseEncoding.base64().encode(data);
            }
            
        }, new IdentityProviderResponseParser() {

            @Override
            public IamToken getToken(String response) {
                return GSON.fromJson(response, IamToken.class);
            }

            @Override
            public String getUserId(String response) {
                // Reads the string member "ID" of the top-level JSON object, so {"ID":"u1"} yields
                // "u1". A missing key makes get return null, and getAsString then throws
                // NullPointerException.
                return new JsonParser().parse(response).getAsJsonObject().get("ID").getAsString();
            }
            
        }, sslSocketFactory);
    }
}
