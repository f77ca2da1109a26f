/*
 * Defines the two-way contract for the account-creation screen: the presenter drives the form, its
 * error markers and navigation through ViewActions, and the view forwards lifecycle, field input
 * and clicks through UserActions.
 */
package com.obsatro.mydrive.authentication.gui.presenters;

import android.os.Bundle;

/**
 * Interface for Presenter-View communications.
 */
public interface CreateAccountContract {

    /**
     * Actions that the Presenter will execute on the View.
     */
    interface ViewActions {
        void showCreateAccountForm();

        void enableCreateButton();

        void disableCreateButton();

        void showStateSelection();

        void hideStateSelection();

        void showCreateAccountProgress();

        void goToCountrySelection(String country, String locale);

        void goToStateSelection(String country, String state);

        /**
         * The presenter calls this with success false when the user backs out and with true once
         * the account is created, passing its current email and password either way.
         */
        void returnResult(String username, String password, boolean success);

        /**
         * errorType takes one of the int codes declared in LoginContract.ViewActions, such as
         * GENERIC_ERROR or DUPLICATED_EMAIL_ERROR.
         */
        void showUnableToCreateAccount(int errorType);

        void setEmailError();

        void clearEmailError();

        void setPasswordError();

        void clearPasswordError();

        void clearEmailField();

        void clearPasswordField();

        void setCountryName(String countryIsoCode);

        void setStateName(String state);

        void setMailOptInState(boolean optin);
    }

    /**
     * Actions that the View will issue to the Presenter.
     */
    interface UserActions {
        void restoreInstanceState(Bundle savedInstanceState);

        /**
         * Implementations write their state into the given bundle and return that same bundle.
         */
        Bundle saveInstanceState(Bundle bundle);

        void setAccountType(String accountType);

        void resume();

        void pause();

        void enterEmail(String email);

        void enterPassword(String password);

        void backPressed();

        void validateEmail(String email);

        void validatePassword(String password);

        void createAccountButtonClicked();

        void countryClicked();

        void countrySelected(String country, String locale);

        void stateClicked();

        void stateSelected(String state);

        void mailOptInClicked();

        void clearEmailClicked();

        void clearPasswordClicked();
    }
}
