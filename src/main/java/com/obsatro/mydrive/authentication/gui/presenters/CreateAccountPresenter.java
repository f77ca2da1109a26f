/*
 * Drives the create-account form on top of the email and password handling in
 * CreateAccountPresenterBase, adding country, locale, US state and a mailing opt-in. Country and
 * locale changes go through updateCountry, which shows or hides the state picker and recomputes
 * whether the create button is enabled. Form state is saved to a Bundle and read back on
 * recreation, including whether a request was running. createAccount subscribes to the request on
 * an IO thread and delivers results on the main thread, and failures are mapped to the int error
 * codes of LoginContract.ViewActions.
 */
package com.obsatro.mydrive.authentication.gui.presenters;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.common.collect.ImmutableSet;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.obsatro.mydrive.authentication.businessLogic.AuthenticatorManager;
import com.obsatro.mydrive.authentication.network.model.CreateAccount;
import com.obsatro.mydrive.authentication.network.model.TTResponse;
import com.obsatro.mydrive.connections.network.errorhandling.RetrofitException;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.Set;

import nl.sylevia.commons.logging.Logger;

import retrofit2.HttpException;

public class CreateAccountPresenter extends CreateAccountPresenterBase implements CreateAccountContract.UserActions {
    private static final String ARG_COUNTRY = "country of user";
    private static final String ARG_LOCALE = "country locale";
    private static final String ARG_STATE = "state in US";
    private static final String ARG_KEEP_ME_INFORMED_STATE = "state of keep me informed toggle";
    /**
     * Holds the country part of a locale for which a state must be chosen; needsState checks
     * membership, so adding a code here shows the state picker and makes a state required for that
     * country.
     */
    private static final Set<String> COUNTRY_CODES_FOR_COUNTRIES_WITH_STATES = ImmutableSet.of("US");
    private String mCountry;
    private String mLocale;
    private String mState;
    /**
     * Defaults to opted in; restoreInstanceState also falls back to true when the key is absent.
     */
    private boolean mMailingOptIn = true;

    public CreateAccountPresenter(@NonNull Context context,
            @NonNull CreateAccountContract.ViewActions viewActions) {
        super(context, viewActions);
        mViewActions.setMailOptInState(mMailingOptIn);
        // mCountry and mLocale are still null here, so this call hides the state picker, clears
        // mState and leaves the create button disabled until a locale is chosen.
        updateCountry(mCountry, mLocale);
    }

    @Override
    public void restoreInstanceState(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            final UserInfo userInfo = new UserInfo(savedInstanceState);

            // Email and password are replayed through enterEmail and enterPassword rather than
            // assigned directly, so field error markers and the button state are refreshed; empty
            // values are skipped.
            if (!TextUtils.isEmpty(userInfo.mEmail)) {
                enterEmail(userInfo.mEmail);
            }

            if (!TextUtils.isEmpty(userInfo.mPassword)) {
                enterPassword(userInfo.mPassword);
            }

            if (!TextUtils.isEmpty(userInfo.mAccountType)) {
                mAccountType = userInfo.mAccountType;
            }

            final String country = savedInstanceState.getString(ARG_COUNTRY);
            if (!TextUtils.isEmpty(country)) {
                mCountry = country;
                mViewActions.setCountryName(country);
            }

            final String locale = savedInstanceState.getString(ARG_LOCALE);
            if (!TextUtils.isEmpty(locale)) {
                mLocale = locale;
            }

            final String state = savedInstanceState.getString(ARG_STATE);
            if (!TextUtils.isEmpty(state)) {
                mState = state;
                mViewActions.setStateName(state);
            }

            // Runs after both country and locale are restored, so state picker visibility and the
            // button state follow the restored locale; when a state is needed it also re-sends the
            // restored state name.
            updateCountry(mCountry, mLocale);

            mMailingOptIn = savedInstanceState.getBoolean(ARG_KEEP_ME_INFORMED_STATE, true);

            // The saved flag mirrors mAccountCreationInProgress at save time; resume in the base
            // class restarts the request if AuthenticatorManager still reports a cached
            // create-account call.
            if (savedInstanceState.getBoolean(ARG_LOADING_SPINNER_STATE, false)) {
                mViewActions.showCreateAccountProgress();
            }
        }
    }

    @Override
    public Bundle saveInstanceState(@NonNull Bundle bundle) {
        // Keys must match those read in restoreInstanceState: email, password and account type go
        // through UserInfo and the rest under this class's ARG_ keys.
        UserInfo.addToBundle(bundle, mEmail, mPassword, mAccountType);
        bundle.putString(ARG_COUNTRY, mCountry);
        bundle.putString(ARG_LOCALE, mLocale);
        bundle.putString(ARG_STATE, mState);
        bundle.putBoolean(ARG_KEEP_ME_INFORMED_STATE, mMailingOptIn);
        bundle.putBoolean(ARG_LOADING_SPINNER_STATE, mAccountCreationInProgress);
        return bundle;
    }

    @Override
    public void countryClicked() {
        mViewActions.goToCountrySelection(mCountry, mLocale);
    }

    @Override
    public void countrySelected(String country, String locale) {
        updateCountry(country, locale);
    }

    @Override
    public void stateClicked() {
        mViewActions.goToStateSelection(mCountry, mState);
    }

    @Override
    public void stateSelected(String state) {
        mState = state;
        mViewActions.setStateName(mState);
        // When needsState is true the create button depends on a state being present, so it is
        // recomputed after every state change.
        updateCreateButtonState();
    }

    @Override
    public void mailOptInClicked() {
        mMailingOptIn = !mMailingOptIn;
        mViewActions.setMailOptInState(mMailingOptIn);
    }

    @Override
    public void clearEmailClicked() {
        // Set to an empty string rather than null because the base class calls isEmpty on mEmail
        // in allFieldsOk.
        mEmail = "";
        mViewActions.clearEmailField();
    }

    @Override
    public void clearPasswordClicked() {
        mPassword = "";
        mViewActions.clearPasswordField();
    }

    @Override
    protected boolean allFieldsOk() {
        // Extends the base check: a locale must be set and, for a locale whose country part is in
        // COUNTRY_CODES_FOR_COUNTRIES_WITH_STATES, a state too; for example en_US with no state
        // keeps the button disabled, while en_GB needs none.
        boolean allFieldsOk = super.allFieldsOk()
                && !TextUtils.isEmpty(mLocale)
                && (!needsState() || !TextUtils.isEmpty(mState));
        return allFieldsOk;
    }

    @Override
    protected void createAccount() {
        // Set before subscribing so backPressed is ignored and saveInstanceState records the
        // spinner while the request runs.
        mAccountCreationInProgress = true;
        final Context appContext = mContext.getApplicationContext();
        final CreateAccount createAccount = new CreateAccount(mEmail, mPassword, mLocale, mCountry, mState, mMailingOptIn);
        try {
            // The Disposable is kept so pause can dispose it; success goes to
            // accountSucessfullyCreated and any error to accountCreationOnError, both on the main
            // thread.
            mAccountCreationSubscription =
                    AuthenticatorManager.getCreateAccountObservable(appContext, createAccount)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(this::accountSucessfullyCreated, this::accountCreationOnError);
        } catch (final Exception e) {
            // Reached only if building or subscribing throws synchronously; the spinner is
            // replaced by the form with a generic error.
            Logger.d("Error has occurred on create account:" + e);
            mViewActions.showUnableToCreateAccount(LoginContract.ViewActions.GENERIC_ERROR);
            mAccountCreationInProgress = false;
            mViewActions.showCreateAccountForm();
        }
    }

    @Override
    protected void accountCreationOnError(final Throwable throwable) {
        // A RetrofitException is dispatched on its kind, while a plain retrofit2 HttpException is
        // handled by status code, where a 400 has its body parsed for a duplicate-user message.
        if (throwable instanceof RetrofitException) {
            final RetrofitException error = (RetrofitException) throwable;
            switch (error.getKind()) {
                case NETWORK:
                    /** A {@link IOException} occurred while communicating to the server. */
                    mViewActions.showUnableToCreateAccount(LoginContract.ViewActions.REASON_NO_INTERNET);
                    break;
                case HTTP:
                    Logger.d("HTTP Error:" + error.getMessage() + "---" + error.getHttpCode());
                    respondToServerError(error, error.getHttpCode());
                    break;
                case UNEXPECTED:
                    /** An internal error occurred while attempting to parse server response **/
                    mViewActions.showUnableToCreateAccount(LoginContract.ViewActions.GENERIC_ERROR);
                    break;
                default:
                    break;
            }
        } else if (throwable instanceof HttpException) {
            final HttpException error = (HttpException) throwable;

            switch (error.code()) {
                case 400:
                    handleBadRequestErrorBody(error);
                    break;

                case 410:
                    mViewActions.showUnableToCreateAccount(LoginContract.ViewActions.TOMTOM_UPDATE_ERROR);
                    break;

                case 500:
                    mViewActions.showUnableToCreateAccount(LoginContract.ViewActions.TOMTOM_SERVER_ERROR);
                    break;

                default:
                    mViewActions.showUnableToCreateAccount(LoginContract.ViewActions.GENERIC_ERROR);
                    break;
            }
        } else if (throwable instanceof NullPointerException) {
            accountSucessfullyCreated(null);
        } else {
            mViewActions.showUnableToCreateAccount(LoginContract.ViewActions.GENERIC_ERROR);
        }

        // Runs after every error branch: the create-account cache that resume checks is
        // invalidated, the in-progress flag is cleared and the form replaces the spinner.
        AuthenticatorManager.invalidateCreateAccountCache();
        mAccountCreationInProgress = false;
        mViewActions.showCreateAccountForm();
    }

    private void updateCountry(String country, String locale) {
        mCountry = country;
        mLocale = locale;
        mViewActions.setCountryName(mCountry);
        // needsState reads mLocale, so both fields are assigned first; a locale that needs no
        // state discards any state chosen before.
        if (needsState()) {
            mViewActions.showStateSelection();
            mViewActions.setStateName(mState);
        } else {
            mState = null;
            mViewActions.hideStateSelection();
        }
        updateCreateButtonState();
    }

    private boolean needsState() {
        // Takes the text from index 3, the country part of a language_COUNTRY locale: for en_US
        // this gives US, which is in the set; a null locale needs no state.
        return mLocale != null && COUNTRY_CODES_FOR_COUNTRIES_WITH_STATES.contains(mLocale.substring(3));
    }

    private void handleBadRequestErrorBody(HttpException error) {
        JsonElement json;
        String errorBody;
        JsonParser parser = new JsonParser();
        try {
            // Reading the body can fail with an IOException or any other Throwable; either shows
            // the generic error and stops.
            errorBody = error.response().errorBody().string();
        } catch (IOException e) {
            Logger.d("Failed to get response body");
            mViewActions.showUnableToCreateAccount(LoginContract.ViewActions.GENERIC_ERROR);
            return;
        } catch (Throwable e) {
            mViewActions.showUnableToCreateAccount(LoginContract.ViewActions.GENERIC_ERROR);
            return;
        }
        if (errorBody != null) {
            json = parser.parse(errorBody);
            Gson gson = new Gson();
            TTResponse apiError = gson.fromJson(json, TTResponse.class);
            // Only a message containing UserNameAlreadyExistsException is reported as a duplicate
            // email; any other message shows the generic error.
            if ((apiError.getMessage().contains("UserNameAlreadyExistsException"))) {
                mViewActions.showUnableToCreateAccount(LoginContract.ViewActions.DUPLICATED_EMAIL_ERROR);
            } else {
                mViewActions.showUnableToCreateAccount(LoginContract.ViewActions.GENERIC_ERROR);
            }
        } else {
            mViewActions.showUnableToCreateAccount(LoginContract.ViewActions.GENERIC_ERROR);
        }
    }

    /**
     * For a 400 the error body's own code picks the message (200 duplicate email, 110 invalid
     * email format, 500 server error), while 410 and 500 are handled from the HTTP status alone;
     * for example status 400 with body code 110 shows INVALID_EMAIL_FORMAT_ERROR.
     */
    private void respondToServerError(RetrofitException error, Integer code) {
        TTResponse errorResponse = null;

        try {
            // If the body cannot be converted the generic error is shown and the status code is
            // never examined.
            errorResponse = error.getErrorBodyAs(TTResponse.class);
        } catch (IOException e) {
            Logger.d("Failed to convert error to response type:" + e);
            mViewActions.showUnableToCreateAccount(LoginContract.ViewActions.GENERIC_ERROR);

            return;
        }

        // A 400 whose body converts to null fails this test and the later ones, so it reaches the
        // final else and shows the generic error.
        if (code == 400 && errorResponse != null) {
            switch (errorResponse.getCode()) {
                case 200:
                    mViewActions.showUnableToCreateAccount(LoginContract.ViewActions.DUPLICATED_EMAIL_ERROR);
                    break;
                case 110:
                    mViewActions.showUnableToCreateAccount(LoginContract.ViewActions.INVALID_EMAIL_FORMAT_ERROR);
                    break;
                case 500:
                    mViewActions.showUnableToCreateAccount(LoginContract.ViewActions.TOMTOM_SERVER_ERROR);
                    break;
                default:
                    mViewActions.showUnableToCreateAccount(LoginContract.ViewActions.GENERIC_ERROR);
                    break;
            }
        } else if (code == 410) {
            mViewActions.showUnableToCreateAccount(LoginContract.ViewActions.TOMTOM_UPDATE_ERROR);
        } else if (code == 500) {
            mViewActions.showUnableToCreateAccount(LoginContract.ViewActions.TOMTOM_SERVER_ERROR);
        } else {
            mViewActions.showUnableToCreateAccount(LoginContract.ViewActions.GENERIC_ERROR);
        }
    }
}
