package com.obsatro.mydrive.commons.events;

/**
 * State of the user's login: logged in or not.
 */
public class UserLoginState extends BooleanState {

    public UserLoginState(final boolean loggedIn) {
        super(loggedIn);
    }

    public boolean getLoggedInState() {
        return value();
    }
}
