package com.obsatro.mydrive.tomtomservices.datamodel;

import android.util.Xml;

import com.google.common.base.Preconditions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

/**
 * User Credentials Class.
 * Used as holding container for the user provided credentials: username and password.
 */
@Log(tag = "UserCredentials")
public class UserCredentials {

    public final String username;
    public final String password;

    /**
     * Constructs a UserCredentials object with a username and password.
     *
     * @param username user's name
     * @param password user's password
     */
    public UserCredentials(final String username, final String password) {
        // Both values are non-null from here on. The null branches in hashCode and equals are only
        // defensive.
        Preconditions.checkArgument(username != null);
        Preconditions.checkArgument(password != null);
        this.username = username;
        this.password = password;
    }

    /**
     * URL encode credentials.
     *
     * @return url encoded credentials as string, or an empty string if encoding fails
     */
    public String getUrlEncodedRequestString() {
        String requestString = "";
        try {
            final String enc_username = URLEncoder.encode(username, "UTF-8");
            final String enc_password = URLEncoder.encode(password, "UTF-8");
            requestString = String.format("username=%s&password=%s", enc_username, enc_password);
        } catch (final UnsupportedEncodingException e) {
            Logger.w(e, "Could not create url encoded request string");
        }
        return requestString;
    }

    /**
     * Returns the same string as getUrlEncodedRequestString, password included.
     */
    @Override
    public String toString() {
        return getUrlEncodedRequestString();
    }

    /**
     * Compute hash code based on {@link #username} and {@link #password}.
     *
     * @return hash code
     */
    @SuppressWarnings("checkstyle:MagicNumber")
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Combines password and then username: 31 * (31 + password hash) + username hash. It uses
        // the same fields as equals, so equal objects hash equally.
        result = prime * result + ((password == null) ? 0 : password.hashCode());
        result = prime * result + ((username == null) ? 0 : username.hashCode());
        return result;
    }

    /**
     * Check equality to another {@link UserCredentials} object.
     * Equality is when all fields are equal.
     *
     * @param obj another {@link UserCredentials}
     * @return true if equal
     */
    @SuppressWarnings("checkstyle:NeedBraces")
    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match, so a subclass instance is never equal to this one.
        if (getClass() != obj.getClass())
            return false;
        final UserCredentials other = (UserCredentials) obj;
        if (password == null) {
            if (other.password != null)
                return false;
        } else if (!password.equals(other.password))
            return false;
        if (username == null) {
            if (other.username != null)
                return false;
        } else if (!username.equals(other.username))
            return false;
        return true;
    }
}
