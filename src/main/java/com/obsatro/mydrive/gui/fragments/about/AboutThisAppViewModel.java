/*
 * Supplies the about screen's version text to a bound Callback. Both strings are computed once in
 * the constructor: a short version from the package's versionName, and a longer build string made
 * of fixed literals, the region resource and an endpoint kind. When the callback is bound, onBound
 * runs and then the short version is pushed. A later setFullAppVersion call replaces it with the
 * long string. That call reaches the view only after onBind has stored the callback.
 */
package com.obsatro.mydrive.gui.fragments.about;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.models.ViewModel;
import com.obsatro.mydrive.tomtomservices.datamodel.persistence.InAppPurchasePersistentDataImpl;
import com.obsatro.mydrive.tomtomservices.datamodel.persistence.InAppPurchasePesistentDataGetter;

/**
 * ViewModel for the about screen. Currently only binding the version.
 */

public class AboutThisAppViewModel extends ViewModel<AboutThisAppViewModel.Callback> {
    /**
     * Callback for the ViewModel.
     */
    public interface Callback extends ViewModel.Callback {
        /**
         * Update the the version field.
         *
         * @param version the version of the app
         */
        void setAppVersion(String version);
    }

    private final String appVersion;
    private final String fullAppVersion;
    private Callback mCallback;

    /**
     * Constructor.
     *
     * @param context for getting package info
     */
    public AboutThisAppViewModel(final Context context) {
        // Stays "unknown" when the package lookup throws NameNotFoundException, so appVersion is
        // always assigned.
        String version = "unknown";
        try {
            final PackageManager manager = context.getPackageManager();
            final PackageInfo info =
                    manager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (final NameNotFoundException e) {
            //going to use the app version unknown
        }
        appVersion = version;

        // Built eagerly, so each later setFullAppVersion call reuses the same string without
        // touching the Context again.
        fullAppVersion = getFullAppVersion(context);
    }

    /**
     * Set all the parts the app version string.
     */
    public void setFullAppVersion() {
        // Posted through the base class's runOnUiThread because the callback writes into a
        // TextView.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // mCallback is null until onBind has run; a request made before that is dropped.
                if (mCallback != null) {
                    mCallback.setAppVersion(fullAppVersion);
                }
            }
        });
    }

    private String getFullAppVersion(final Context context) {
        final StringBuilder buildVersionString = new StringBuilder(100);
        // Example result with region value R and a non-matching URL:
        // "1.0.19-4a198bfb-R-Production-NC-Production".
        buildVersionString.append("1.0.19").append("-").append("4a198bfb");
        if (context != null) {
            buildVersionString.append("-").append(context.getResources().getString(R.string.app_region));
        }
        final InAppPurchasePersistentDataImpl iapdata = InAppPurchasePesistentDataGetter.getWriter(context);
        
        String ttMainUrl;

        // A stored value from the in-app purchase persistence takes priority over the
        // create_account_url resource.
        if (iapdata.getCsl().isPresent()) {
            ttMainUrl = iapdata.getCsl().get();
        } else {
            ttMainUrl = context.getString(R.string.create_account_url);
        }

        // Case-insensitive substring test: a URL with "solaris" anywhere, in any case, gives
        // "-Solaris"; every other URL gives "-Production".
        if (ttMainUrl.toLowerCase().contains("solaris")) {
            buildVersionString.append("-Solaris");
        } else {
            buildVersionString.append("-Production");
        }
        // Appended in both branches, so the string always ends with "-NC-Production".
        buildVersionString.append("-").append("NC-Production");

        return buildVersionString.toString();
    }

    @Override
    protected void onUnbind() {
    }

    @Override
    protected void onBind(final Callback callback) {
        // Kept so that setFullAppVersion can reach the same callback later.
        mCallback = callback;

        // onBound is called first, then the short version is set, both on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onBound();
                callback.setAppVersion(appVersion);
            }
        });
    }
}
