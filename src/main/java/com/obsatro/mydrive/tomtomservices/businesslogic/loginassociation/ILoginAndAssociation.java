package com.obsatro.mydrive.tomtomservices.businesslogic.loginassociation;

import com.obsatro.mydrive.tomtomservices.datamodel.UserCredentials;

/**
 * Starting point for the login process.<br>
 * This class provides the methods that can be called to trigger
 * the TomTom Services login or create account procedure.
 */
public interface ILoginAndAssociation {
    /**
     * Start the login process for the TomTom Services
     * @param credentials The user credentials to use during the login.
     */
    void login(UserCredentials credentials);

    /**
     * Start the logout process for the TomTom Services
     */
    void logout();

    /**
     * Start the create account process for the TomTom Services
     * @param accountDetails The user details to use during the account creation.
     */
    void createAccount(UserCredentials accountDetails);
}
