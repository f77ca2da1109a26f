/*
 * Shows the privacy agreement screen and hands every user choice to an
 * AgreementContract.UserActions presenter, which answers through the ViewActions methods this
 * activity implements. onCreate builds the toolbar title, wires both clickable views to one shared
 * listener, creates the presenter and restores its state. A CustomTabActivityHelper is created and
 * pre-warmed with the terms URL in onCreate, bound in onStart and unbound in onStop, so the helper
 * must exist before onStart runs. Lifecycle, back presses and saved state are passed to the
 * presenter, which decides whether to show progress, leave, or open the main or legal screen.
 */
package com.obsatro.mydrive.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import com.obsatro.commons.animation.RotateAnimation;
import com.obsatro.mydrive.R;
import com.obsatro.mydrive.customtabs.CustomTabActivityHelper;
import com.obsatro.mydrive.gui.fragments.about.AboutThisAppFragment;
import com.obsatro.mydrive.gui.presenters.AgreementContract;
import com.obsatro.mydrive.gui.presenters.AgreementPresenter;

import nl.sylevia.commons.logging.Logger;

public class PrivacyAgreementActivity extends AppCompatActivity implements AgreementContract.ViewActions {
    private static final String TAG = "PrivacyAgreementActivity";
    private View mAgreementViewGroup;
    private View mAuthenticationProgressViewGroup;
    private CustomTabActivityHelper mCustomTabActivityHelper;
    private AgreementContract.UserActions mUserActions;
    /**
     * Built once per activity instance and reused on every spinner start.
     */
    private final Animation mRotateAnimation = RotateAnimation.generate();
    private View mAuthenticationProgressSpinner;
    /**
     * Dispatches on view id to the presenter. The listeners are attached before mUserActions is
     * assigned, but clicks can only arrive after onCreate has returned.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.btn_privacy_agreement_agree:
                    mUserActions.clickOK();
                    break;
                case R.id.tv_privacy_more_information:
                    mUserActions.clickMoreInformation();
                    break;
                default:
                    Logger.d("Received click event from unknown view -> ignoring");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_agreement);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Inflated against the toolbar with attachToRoot false, so the toolbar's layout params
        // apply, and then attached explicitly further down.
        final View customActionBar = LayoutInflater.from(this).inflate(R.layout.custom_actionbar_layout, toolbar, false);
        // INVISIBLE rather than GONE, so the icon keeps its space and the title stays in the same
        // position.
        customActionBar.findViewById(R.id.iv_actionbar_icon).setVisibility(View.INVISIBLE);

        final TextView actionBarTitle = (TextView) customActionBar.findViewById(R.id.tv_actionbar_title);
        actionBarTitle.setText(getResources().getText(R.string.tt_mobile_title_nissan_connect_tscs));

        toolbar.addView(customActionBar);

        final TextView moreInformation = (TextView) findViewById(R.id.tv_privacy_more_information);
        moreInformation.setOnClickListener(mClickListener);

        final Button okButton = (Button) findViewById(R.id.btn_privacy_agreement_agree);
        okButton.setOnClickListener(mClickListener);

        mAgreementViewGroup = findViewById(R.id.rl_agreement_group);

        mAuthenticationProgressViewGroup = findViewById(R.id.vg_login_in_progress_group);
        mAuthenticationProgressSpinner = findViewById(R.id.iv_login_in_progress);

        // Restoring right after construction applies any saved presenter state before the first
        // resume; on a fresh start the bundle is null.
        mUserActions = new AgreementPresenter(this, this);
        mUserActions.restoreInstanceState(savedInstanceState);

        setupCustomTabs();
    }

    private void setupCustomTabs() {
        mCustomTabActivityHelper = new CustomTabActivityHelper();

        // The page URL resource is a format string whose argument is the locale resource string.
        final Uri termsAndConditionsUri = Uri.parse(
                getString(
                    R.string.tt_mobile_tscs_page_url,
                    getString(R.string.tt_mobile_language_locale)
                )
        );

        // Pre-warms the page with only the URI; both other arguments are passed as null.
        mCustomTabActivityHelper.mayLaunchUrl(termsAndConditionsUri, null, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUserActions.resume();
    }

    @Override
    protected void onPause() {
        // Pauses the presenter before super.onPause, mirroring resume, which runs after
        // super.onResume.
        mUserActions.pause();
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mCustomTabActivityHelper.bindCustomTabsService(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mCustomTabActivityHelper.unbindCustomTabsService(this);
    }

    @Override
    public void showAuthenticationInProgress() {
        // Swaps the agreement content for the progress group and starts the spinner.
        mAgreementViewGroup.setVisibility(View.GONE);
        mAuthenticationProgressViewGroup.setVisibility(View.VISIBLE);
        startSpinnerAnimation();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Whatever bundle the presenter returns is the one saved by the framework.
        final Bundle saveInstanceState = mUserActions.saveInstanceState(outState);
        super.onSaveInstanceState(saveInstanceState);
    }

    @Override
    public void onBackPressed() {
        // The default back behaviour is not run here; the presenter answers with goBack or
        // finishScreen.
        mUserActions.backPressed();
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    public void finishScreen() {
        // Calls the superclass handler directly, so the presenter's backPressed is not re-entered.
        super.onBackPressed();
    }

    @Override
    public void goToMainScreen() {
        // Finishing removes the agreement screen from the back stack; both transition animations
        // are suppressed.
        customStartActivity(MainActivity.class);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void goToLegalInformationDetails() {
        // Passes this activity's helper, so the session bound in onStart and pre-warmed in
        // setupCustomTabs can be used.
        AboutThisAppFragment.openTermsAndConditionsWebsite(
            /* context = */ this,
            /* customTabActivityHelper = */ mCustomTabActivityHelper
        );
    }

    private void customStartActivity(final Class<? extends Activity> activityClass) {
        final Intent intent = new Intent(this, activityClass);
        // The NO_ANIMATION flag and overridePendingTransition(0, 0) together suppress the
        // transition.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    private void startSpinnerAnimation() {
        mAuthenticationProgressSpinner.startAnimation(mRotateAnimation);
    }
}
