/*
 * Defines the two-way contract for the login screen: the presenter drives progress, button state,
 * field errors and navigation through ViewActions, and the view reports lifecycle, field input and
 * clicks through UserActions.
 */
package com.obsatro.mydrive.authentication.gui.presenters;

import android.os.Bundle;

/**
 * Interface for Presenter-View communications.
 */
public interface LoginContract {

    /**
     * Actions that the Presenter will execute on the View.
     */
    interface ViewActions {
        /**
         * Error-type codes passed to showUnableToLogin and, by the create-account presenter, to
         * CreateAccountContract.ViewActions.showUnableToCreateAccount; each is a distinct int so
         * one code stands for one error.
         */
        int REASON_NO_INTERNET = 1;
        int INVALID_EMAIL_OR_PASSWORD = 2;
        int TOMTOM_SERVER_ERROR = 3;
        int GENERIC_ERROR = 4;
        int DUPLICATED_EMAIL_ERROR = 5;
        int INVALID_EMAIL_FORMAT_ERROR = 6;
        int TOMTOM_UPDATE_ERROR = 7;

        void showLoggingIn();

        void showLoginEntry();

        void enableCreateAccountButton();

        void disableCreateAccountButton();

        void enableLoginButton();

        void disableLoginButton();

        void setEmailError();

        void clearEmailError();

        void setPasswordError(boolean showInvalidPW);

        void clearPasswordError();

        void clearEmailField();

        void clearPasswordField();

        void goToCreateAccountScreen(String email, String password, String accountType);

        void openInformationAndPrivacyScreen();

        void showUnableToLogin(int errorType);

        void setAuthenticatorResult(String accountType, String authTokenType, String accountName, String accountPassword, String authToken);

        void dismiss();
    }

    /**
     * Actions that the View will issue to the Presenter.
     */
    interface UserActions {
        void restoreInstanceState(Bundle savedInstanceState);

        Bundle saveInstanceState(Bundle bundle);

        void setAccountType(String accountType);

        void setAuthTokenType(String authTokenType);

        void resume();

        void pause();

        void enterEmail(String email);

        /**
         * LoginPresenter passes true for showError when it replays a saved password.
         */
        void enterPassword(String password, boolean showError);

        void validateEmail(String email);

        void validatePassword(String password);

        void forgotPasswordClicked();

        void yourInformationAndPrivacyClicked();

        void createdAccountReceived();

        void loginButtonClicked();

        void createAccountButtonClicked();

        void clearEmailClicked();

        void clearPasswordClicked();
    }
}
