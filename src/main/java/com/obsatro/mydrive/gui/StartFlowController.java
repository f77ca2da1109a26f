package com.obsatro.mydrive.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obsatro.mydrive.gui.activities.MainActivity;
import com.obsatro.mydrive.gui.activities.PrivacyAgreementActivity;
import com.obsatro.mydrive.gui.model.MyDriveAuthenticatorController;
import com.obsatro.utils.Preferences;

import io.reactivex.disposables.Disposable;

import java.util.concurrent.Callable;

import jonathanfinerty.once.Once;

import nl.sylevia.commons.logging.Logger;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Start flow activities controller for screen transitions management and authentication
 */
public class StartFlowController {
    private static final String SPLASH_SCREEN_ACTIVITY = "SplashScreenActivity";
    private static final String WELCOME_SCREEN_ACTIVITY = "WelcomeScreenActivity";
    private static final String PRIVACY_AGREEMENT_ACTIVITY = "PrivacyAgreementActivity";
    private static final String CONNECT_FLOW_ACTIVITY = "ConnectFlowActivity";
    /**
     * Shared by every start-flow activity. It holds the pending authentication request so
     * lifecycle callbacks can dispose it. The success and cancel callbacks set it back to null.
     */
    private static Disposable mAuthenticationDisposableSubscription;

    /**
     * The in-progress flag is kept in preferences, so it survives the activity being recreated.
     * Resuming re-issues the request that onPause disposed.
     */
    public static void onResume(final Activity currentActivity, final Bundle bundle) {
        if (isAuthenticationInProgress(currentActivity)) {
             requestAuthentication(currentActivity, bundle);
        }
    }

    /**
     * Disposes without clearing the field or the in-progress flag, so the next onResume can start
     * the request again.
     */
    public static void onPause() {
        if (mAuthenticationDisposableSubscription != null) {
            mAuthenticationDisposableSubscription.dispose();
        }
    }

    /**
     * isChangingConfigurations is unboxed, so it must not be null. On a configuration change
     * nothing is reset, and the recreated activity resumes authentication. Otherwise the caches
     * are cleared, any pending request is disposed, and the flag is cleared so a later start does
     * not ask again.
     */
    public static void onDestroy(final Boolean isChangingConfigurations, final Activity activity) {
        if (!isChangingConfigurations) {
            MyDriveAuthenticatorController.invalidateRequestAuthenticationCaches();
            if (isAuthenticationInProgress(activity) && mAuthenticationDisposableSubscription != null) {
                mAuthenticationDisposableSubscription.dispose();
            }

            setAuthenticationInProgress(activity.getApplicationContext(), false);
        }
    }

    public static void moveToNextScreen(final Activity currentActivity, @Nullable final Bundle bundle) {
        // Routing is by simple class name. If one of these activities is renamed without updating
        // its constant, it falls to the default branch and throws.
        switch (currentActivity.getClass().getSimpleName()) {
            case SPLASH_SCREEN_ACTIVITY:
                // Authentication starts only once the agreement is stored as approved. Until then
                // the agreement screen comes first.
                if (!isPrivacyAgreementApproved(currentActivity.getApplicationContext())) {
                    startActivityWithClass(currentActivity, PrivacyAgreementActivity.class, bundle);
                } else {
                    requestAuthentication(currentActivity, bundle);
                }
                break;
            case WELCOME_SCREEN_ACTIVITY:
                // The welcome screen is recorded as done before leaving, even if the next screen
                // is never completed.
                Once.markDone("WelcomeScreenDone");
                customStartActivity(PrivacyAgreementActivity.class, currentActivity);
                break;
            case PRIVACY_AGREEMENT_ACTIVITY:
                requestAuthentication(currentActivity, bundle);
                break;
            case CONNECT_FLOW_ACTIVITY:
                requestAuthentication(currentActivity, bundle);
                break;
            default:
                throw new NotImplementedException("Method called from a not supported activity");
        }
    }

    /**
     * Method used to start the next activity after performing the transition.
     * It is used for routing to the next screen whenever the transition has to be performed
     * manually.
     * @param currentActivity The calling activity used to perform the transaction
     * @param nextScreenClass The class of the next activity
     * @param extras Optional intent extras in bundle format
     */
    private static void startActivityWithClass(final Activity currentActivity,
                                               final Class<?> nextScreenClass,
                                               @Nullable final Bundle extras) {
        final Intent intent = new Intent(currentActivity.getApplicationContext(), nextScreenClass);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION);
        currentActivity.startActivity(intent);
        // The current activity is finished so it does not stay in the back stack. The slide
        // animation is applied after finish so it covers this switch.
        currentActivity.finish();
        Animations.nextScreenAnimation(currentActivity);
    }

    /**
     * Starting second activity without back history (Back button from second screen will close the app)
     * @param activityClass Second activity class
     * @param activity Current activity
     */
    private static void customStartActivity(final Class<? extends Activity> activityClass,
                                            @NonNull final Activity activity) {
        final Intent i = new Intent(activity, activityClass);
        i.setFlags(android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        activity.startActivity(i);
        activity.finish();
        Animations.nextScreenAnimation(activity);
    }

    /**
     * Method used to read the privacy agreement status from preferences
     * @return The privacy agreement status
     */
    private static boolean isPrivacyAgreementApproved(final Context context) {
        // Defaults to false, so a missing value counts as not approved.
        return Preferences.getBooleanPreference(context,
                "pref_privacy_agreement_state", false);
    }

    /**
     * Method used to request the TomTom services authentication. When the authentication
     * succeeds the main screen is started, when it is cancelled the back action is performed.
     *
     * @param currentActivity The calling activity used to perform the transaction
     * @param bundle Optional intent extras in bundle format
     */
    private static void requestAuthentication(Activity currentActivity, final Bundle bundle) {
        Logger.d("requestTomTomServicesAuthentication()");
        // Stored before the request starts, so an activity recreated mid-request sees it in
        // onResume and asks again.
        setAuthenticationInProgress(currentActivity.getApplicationContext(), true);

        final Callable<Void> successCallable = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Cleared before leaving, so the next screens do not restart authentication.
                setAuthenticationInProgress(currentActivity.getApplicationContext(), false);
                startActivityWithClass(currentActivity, MainActivity.class, bundle);
                mAuthenticationDisposableSubscription = null;
                return null;
            }
        };
        final Callable<Void> cancelCallable = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                setAuthenticationInProgress(currentActivity.getApplicationContext(), false);
                // A cancel backs out of the current screen instead of moving forward.
                currentActivity.onBackPressed();
                mAuthenticationDisposableSubscription = null;
                return null;
            }
        };
        // The returned Disposable is kept so onPause and onDestroy can stop the request.
        mAuthenticationDisposableSubscription = MyDriveAuthenticatorController.requestTTServicesAuthentication(
                currentActivity, successCallable, cancelCallable);
    }

    /**
     * Method used to store the authentication in progress state
     * @param context used to access shared preferences
     * @param value The authentication in progress state value
     */
    private static void setAuthenticationInProgress(@NonNull final Context context, final boolean value) {
        // This key must match the one read in isAuthenticationInProgress.
        Preferences.storeBooleanPreference(context, "pref_authentication_in_progress", value);
    }

    /**
     * Method used to check that authentication is in progress
     * @return True whenever authentication is in progress, otherwise false
     */
    private static boolean isAuthenticationInProgress(@NonNull final Activity callerActivity) {
        return Preferences.getBooleanPreference(callerActivity.getApplicationContext(),
                "pref_authentication_in_progress", false);

    }

}
