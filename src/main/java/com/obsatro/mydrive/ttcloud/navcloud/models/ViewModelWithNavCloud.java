package com.obsatro.mydrive.ttcloud.navcloud.models;

import android.content.Context;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.obsatro.mydrive.authentication.businessLogic.NavCloudServerAuthenticator;
import com.obsatro.mydrive.authentication.businessLogic.StringSerializer;
import com.obsatro.mydrive.commons.models.ViewModel;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.navcloud.client.CredentialException;
import com.obsatro.navcloud.client.domain.OAuth;
import com.obsatro.utils.Preferences;

import java.io.IOException;

import nl.sylevia.commons.logging.Logger;

/**
 * <p>
 * Classes inheriting from ViewModelWithNavCloud will behave as ViewModels, and will have NavCloud functionality.
 *
 */
public abstract class ViewModelWithNavCloud<T extends ViewModel.Callback> extends ViewModel<T>  implements
        NavCloudHelper.Callback {

    private static final String TAG = ViewModelWithNavCloud.class.getSimpleName();
    /**
     * Instance of the NavCloud loginhelper.
     */
    protected final NavCloudHelper pNavCloudHelper;

    /** Context used for accessing the shared preferences. */
    private final Context context;

    /**
     * Throws NullPointerException on a null context. The helper is looked up with the application
     * context, while the given context is kept for preference access.
     */
    public ViewModelWithNavCloud(final Context context) {
        super();
        Preconditions.checkNotNull(context);
        this.context = context;
        this.pNavCloudHelper = NavCloudHelper.getInstance(context.getApplicationContext());
    }

    /**
     * @return the context
     */
    public Context getContext() {
        return context;
    }

    /**
     * Sets the value for showing the NavCloud reminder. Meaning using shared preferences, this stores whether or not to show to the current user
     * the screen from where he can enable NavCloud.
     *
     * @param showReminder
     *            Should the settings screen show the reminder.
     */
    public void setShowNavCloudReminder(final boolean showReminder) {
        // This key must match the one read in shouldShowNavCloudReminder, or the stored value is
        // never seen.
        Preferences.storeBooleanPreference(context, "preference_show_navcloud_reminder", showReminder);
    }

    /**
     * Returns a boolean indicating whether the reminder to enable NavCloud should show on the settings screen. True is returned by default.
     *
     * @return True if the main screen should show the reminder about NavCloud, false otherwise.
     */
    public boolean shouldShowNavCloudReminder() {
        // Defaults to true until setShowNavCloudReminder has stored a value.
        return Preferences.getBooleanPreference(context, "preference_show_navcloud_reminder", true);
    }

    @Override
    protected void onBind(final T callback) {
        Log.d(TAG, "onBind()");
        // Passes this model, a NavCloudHelper.Callback, to the helper lookup. The returned
        // instance is discarded, and pNavCloudHelper stays the one taken in the constructor.
        NavCloudHelper.getInstance(context.getApplicationContext(), this);
    };

    /**
     * Signs in to NavCloud with the user's credentials; the session's outcome reaches this model as the
     * {@link NavCloudHelper.Callback}.
     */
    protected void loginToNavCloud(final String username, final String password) {
        // The login result arrives as a serialized string and is rebuilt into an OAuth before the
        // session starts. Rejected credentials go to the invalid-credentials callback. I/O
        // failures, and a class that cannot be deserialized, go to the connection-error callback.
        try {
            pNavCloudHelper.startNavCloudSessionCreation(
                    (OAuth) StringSerializer.fromString(NavCloudServerAuthenticator.login(username, password)));
        } catch (final CredentialException e) {
            onNavCloudLoginFailedInvalidCredentials();
        } catch (final IOException | ClassNotFoundException e) {
            Logger.w(e, "NavCloud login failed");
            onNavCloudLoginFailedConnectionError();
        }
    }

    @Override
    protected void onUnbind() {
        Log.d(TAG, "onUnbind()");
    };

    /**
     * Empty by default; subclasses override it to react to rejected credentials, which
     * loginToNavCloud also reports here.
     */
    @Override
    public void onNavCloudLoginFailedInvalidCredentials() {

    }

    @Override
    public void onNavCloudConsentAccepted() {
        Logger.d("onNavCloudConsentAccepted() called");
    }

    /**
     * Empty by default; loginToNavCloud also reports I/O and deserialization failures here.
     */
    @Override
    public void onNavCloudLoginFailedConnectionError() {

    }

}
