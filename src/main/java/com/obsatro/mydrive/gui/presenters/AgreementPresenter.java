/*
 * Handles the agreement screen's user actions by passing lifecycle calls to StartFlowController
 * and navigation requests to the view. Accepting the agreement stores a boolean preference, shows
 * the authentication progress view, then asks StartFlowController to move on with the activity's
 * intent extras, so the preference is already written when the flow continues. Instance state
 * saving and restoring are no-ops.
 */
package com.obsatro.mydrive.gui.presenters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.obsatro.mydrive.Preferences;
import com.obsatro.mydrive.gui.StartFlowController;

import io.reactivex.annotations.Nullable;

/**
 * Basic presentation logic for the Agreement screen.
 */
public class AgreementPresenter implements AgreementContract.UserActions
{
    public static final String CHECKED_UPGRADE = "checked_upgrade";

    private final AgreementContract.ViewActions mViewActions;
    private final Activity mCallerActivity;

    public AgreementPresenter(@NonNull AgreementContract.ViewActions viewActions,
                              @NonNull Activity callerActivity)
    {
        mViewActions = viewActions;
        mCallerActivity = callerActivity;
    }

    @Override
    public void resume()
    {
        // The extras can be null when the launching intent carried none; they are passed on as
        // they are.
        StartFlowController.onResume(mCallerActivity, mCallerActivity.getIntent().getExtras());
    }

    @Override
    public void pause()
    {
        StartFlowController.onPause();
    }

    @Override
    public void onDestroy(boolean isChangingConfigurations)
    {
        StartFlowController.onDestroy(isChangingConfigurations, mCallerActivity);
    }

    @Override
    public void backPressed()
    {
        // Back finishes the screen directly instead of calling the view's goBack.
        mViewActions.finishScreen();
    }

    /**
     * Executed when the privacy agreement screen is accepted.
     */
    @Override
    public void clickOK()
    {
        // Remember that the privacy agreement was accepted.
        storePrivacyAgreementState(true);

        mViewActions.showAuthenticationInProgress();

        // Runs after the preference is written and the progress view is shown, so the next step
        // sees the agreement as accepted.
        goToNextScreen();
    }

    /**
     * Agreement is accepted, proceed to next screen of MyDrive.
     */
    public void goToNextScreen()
    {
        StartFlowController.moveToNextScreen(mCallerActivity, mCallerActivity.getIntent().getExtras());
    }

    void requestAuthentication(Activity callerActivity)
    {
    }

    @Override
    public void clickMoreInformation()
    {
        mViewActions.goToLegalInformationDetails();
    }

    protected void storePrivacyAgreementState(boolean accepted)
    {
        Context appContext = mCallerActivity.getApplicationContext();
        // When there is no application context nothing is stored and the caller is not told.
        if (appContext != null)
        {
            Preferences.storeBooleanPreference(appContext, "pref_privacy_agreement_state", accepted);
        }
    }

    //region Instance state
    @Override
    public Bundle saveInstanceState(@NonNull Bundle outState)
    {
        // Currently nothing to save.
        return outState;
    }

    @Override
    public void restoreInstanceState(@Nullable Bundle savedInstanceState)
    {
        // Currently nothing to restore.
    }

    //endregion

}
