/*
 * Immutable login event holding a login state and an optional e-mail address, compared by value
 * over both. The enum has only LOGGED_IN, so a null state is the one way to say not logged in;
 * isLoggedIn then gives false and equals compares it with ==.
 */
package com.obsatro.mydrive.commons.events;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

/**
 * The user's login state and e-mail address, posted on the model event bus.
 */
public class UserInfo {

    public enum LoggedInState {
        LOGGED_IN
    }

    private final LoggedInState loggedInState;
    private final Optional<String> emailAddress;

    public UserInfo(final LoggedInState loggedInState, final Optional<String> emailAddress) {
        this.loggedInState = loggedInState;
        this.emailAddress = emailAddress;
    }

    public boolean isLoggedIn() {
        // A null state gives false, since only the single constant matches.
        return loggedInState == LoggedInState.LOGGED_IN;
    }

    public Optional<String> getEmailAddress() {
        return emailAddress;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof UserInfo)) {
            return false;
        }
        final UserInfo that = (UserInfo) o;
        return loggedInState == that.loggedInState && Objects.equal(emailAddress, that.emailAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(loggedInState, emailAddress);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("loggedInState", loggedInState)
                .add("emailAddress", emailAddress).toString();
    }
}
