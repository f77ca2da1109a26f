/*
 * Handles the login screen on top of LoginPresenterBase, adding saved-state handling, an upgrade
 * prompt on resume, two browser links and the switch to account creation. The login and
 * create-account clicks each mark their own Once flag and clear the other, so after either click
 * only the one pressed last stays marked.
 */
package com.obsatro.mydrive.authentication.gui.presenters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.obsatro.mydrive.authentication.businessLogic.Validator;
import com.obsatro.mydrive.tomtomservices.R;
import com.obsatro.utils.Preferences;

import jonathanfinerty.once.Once;

import nl.sylevia.commons.logging.Logger;

public class LoginPresenter extends LoginPresenterBase implements LoginContract.UserActions {
    private static final String SHOW_APP_UPGRADE_DIALOG_KEY = "SHOW_APP_UPGRADE_DIALOG_KEY";

    public LoginPresenter(Context context, LoginContract.ViewActions viewActions) {
        super(context, viewActions);
    }

    @Override
    public void resume() {
        super.resume();
        // The preference defaults to false, so the update error appears on resume only while true
        // is stored under this key.
        boolean showUpgradeDialog = Preferences.getBooleanPreference(mContext, SHOW_APP_UPGRADE_DIALOG_KEY, false);

        if (showUpgradeDialog) {
            mViewActions.showUnableToLogin(LoginContract.ViewActions.TOMTOM_UPDATE_ERROR);
        }
    }

    @Override
    public void restoreInstanceState(@Nullable final Bundle bundle) {
        if (bundle != null) {
            final UserInfo userInfo = new UserInfo(bundle);

            // Saved values are replayed through enterEmail and enterPassword, with true for
            // showError; empty values are skipped.
            if (!TextUtils.isEmpty(userInfo.mEmail)) {
                enterEmail(userInfo.mEmail);
            }

            if (!TextUtils.isEmpty(userInfo.mPassword)) {
                enterPassword(userInfo.mPassword, true);
            }

            if (!TextUtils.isEmpty(userInfo.mAccountType)) {
                mAccountType = userInfo.mAccountType;
            }
        }
    }

    @Override
    public Bundle saveInstanceState(@NonNull Bundle bundle) {
        UserInfo.addToBundle(bundle, mEmail, mPassword, mAccountType);
        return bundle;
    }

    @Override
    public void createdAccountReceived() {
        getLoginRequest(mContext.getApplicationContext());
    }

    @Override
    public void loginButtonClicked() {
        // Only a valid email and password start a login; otherwise the email is validated and the
        // password only if the email passes.
        if (Validator.isValidEmailAddress(mEmail) && Validator.isValidPassword(mPassword)) {
            login();
            Once.markDone("LoginButton");
            Once.clearDone("CreateAccountButton");
        } else {
            if (validateEmail()) {
                validatePassword(true);
            }
        }
    }

    @Override
    public void createAccountButtonClicked() {
        mViewActions.goToCreateAccountScreen(mEmail, mPassword, mAccountType);
        Once.markDone("CreateAccountButton");
        Once.clearDone("LoginButton");
    }

    @Override
    public void forgotPasswordClicked() {
        final Context context = mContext;
        final String linkFormat = context.getString(R.string.tt_mobile_forgot_password_link);
        final String language = context.getString(R.string.tt_mobile_language_locale);

        // The link resource is used as a format string and filled with the language-locale string.
        final String link = String.format(linkFormat, language);
        final Uri uri = Uri.parse(link);

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        // startActivity throws ActivityNotFoundException when no app can open the link; it is
        // logged and the tap has no other effect.
        try {
            context.startActivity(intent);
        } catch (final ActivityNotFoundException ex) {
            Logger.e("Activity not found!", ex);
        }
    }

    @Override
    public void yourInformationAndPrivacyClicked() {
        final Context context = mContext;
        final String link = context.getString(R.string.tt_mobile_info_and_privacy_link);
        Uri uri = Uri.parse(link);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        try {
            context.startActivity(intent);
        } catch (final ActivityNotFoundException ex) {
            Logger.e("Activity not found!", ex);
        }
    }

    @Override
    public void clearEmailClicked() {
        mEmail = "";
        mViewActions.clearEmailField();
    }

    @Override
    public void clearPasswordClicked() {
        mPassword = "";
        mViewActions.clearPasswordField();
    }
}
