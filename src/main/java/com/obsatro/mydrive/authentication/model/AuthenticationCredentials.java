package com.obsatro.mydrive.authentication.model;

import com.obsatro.mydrive.authentication.businessLogic.StringSerializer;
import com.obsatro.mydrive.authentication.businessLogic.TTServicesServerAuthenticator;
import com.obsatro.navcloud.client.domain.OAuth;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

/**
 * Container for authentication token serialization. Responsible for deserializing
 * tokens.
 */
public class AuthenticationCredentials {

    private final String mUserName;
    private final String mPassword;
    private final String mSerializedToken;

    /**
     * Payload holder containing {@link OAuth} token and backup login credentials.
     *
     * @param userName        The user name.
     * @param password        The password.
     * @param serializedToken The serialized (NavCloudOauth) token.
     */
    public AuthenticationCredentials(String userName, String password, String serializedToken) {
        mUserName = userName;
        mPassword = password;
        mSerializedToken = serializedToken;
    }

    /**
     * Gets NavCloudOauth.
     *
     * @return OAuth
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public OAuth getNavCloudOauthToken() throws IOException, ClassNotFoundException {
        // The serialized string holds either an OAuth object or a cookie list; reading the wrong
        // kind here throws ClassCastException.
        return (OAuth) StringSerializer.fromString(mSerializedToken);
    }

    /**
     * @return Getting back TomTom Services authentication cookie.
     */
    public List<HttpCookie> getTomTomServicesAuthToken() {
        ArrayList<String> cookies = null;
        try {
            // Deserialization or cast failures return null instead of throwing, so callers must
            // handle a null list.
            cookies = (ArrayList) StringSerializer.fromString(mSerializedToken);
        } catch (Exception e) {
            // if we were not able to deserialize cookies we return null.
            return null;
        }
        return TTServicesServerAuthenticator.getHttpCookiesFromStrings(cookies);
    }

    public String getSerializedToken() {
        return mSerializedToken;
    }

    /**
     * Returns only the serialized token, so printing this object does not show the user name or
     * password.
     */
    @Override
    public String toString() {
        return mSerializedToken;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getPassword() {
        return mPassword;
    }
}
