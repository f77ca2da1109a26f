/*
 * Works out what the user must do to give the app location access and asks the view to show the
 * matching dialog. requestLocationAccessFromUser checks location services before permission. When
 * permission is missing, it picks a runtime request dialog or a settings dialog by the target SDK
 * version, which is read once in the constructor. The answer to a runtime request must be passed
 * back to onRequestPermissionResult with code 345, where a denial or a cancellation leads to the
 * settings dialog. Both checks go through a LocationManagerWrapper that defaults to
 * LocationManagerImpl's static methods and can be replaced.
 */
package com.obsatro.mydrive.trafficviewer.presenters;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import com.obsatro.mydrive.managers.LocationManagerImpl;

import nl.sylevia.commons.logging.Logger;

public class LocationPermissionPresenter implements LocationPermissionContract.Presenter,
                                                    LocationPermissionContract.PermissionResultHandler
{
    /**
     * Callers must request the permission with this code; onRequestPermissionResult ignores
     * results that carry any other code.
     */
    public static final int  LOCATION_PERMISSION_REQUEST_CODE = 345;

    /**
     * Read once at construction. It stays 0 when the package lookup fails, which sends a missing
     * permission to the settings dialog instead of the request dialog.
     */
    private final int                    targetSdkVersion;

    @NonNull
    private final Context                mContext;

    @NonNull
    private final LocationPermissionContract.ViewActions mViewActions;

    // Replaceable wrapper around the static LocationManagerImpl checks
    private        LocationManagerWrapper mLocationManagerWrapper = new LocationManagerWrapper()
    {
        @Override
        public boolean isLocationServiceEnabled(final Context context)
        {
            return LocationManagerImpl.isLocationServiceEnabled(context);
        }


        @Override
        public boolean isLocationPermissionEnabled(final Context context)
        {
            return LocationManagerImpl.isLocationPermissionEnabled(context);
        }
    };


    public LocationPermissionPresenter(@NonNull final Context context,
                                       @NonNull final LocationPermissionContract.ViewActions viewActions)
    {
        mContext = context;
        mViewActions = viewActions;
        // Must follow the mContext assignment, because checkTargetSdkVersion reaches the package
        // manager through mContext.
        targetSdkVersion = checkTargetSdkVersion();
    }


    /**
     * A null argument is ignored, so the current wrapper stays in place.
     */
    public void setLocationManagerWrapper(final LocationManagerWrapper locationManagerWrapper)
    {
        if (locationManagerWrapper != null) {
            mLocationManagerWrapper = locationManagerWrapper;
        }
    }


    @Override
    public void requestLocationAccessFromUser()
    {

        // Services are checked first. With services off and permission missing, only the services
        // dialog shows; with both in order, nothing happens.
        if (!mLocationManagerWrapper.isLocationServiceEnabled(mContext)) {
            mViewActions.showLocationServicesDialog();
        }
        else if (!mLocationManagerWrapper.isLocationPermissionEnabled(mContext)) {
            // If permission is not granted, and targetSdkVersion is greater than or equal to 23,
            // show permission request dialog
            if (targetSdkVersion >= 23) {
                mViewActions.showPermissionRequestDialog();
            }
            // If permission is not granted and targetSdkVersion is lower than 23,
            // show permission manager dialog, so the user can manually allow location permission.
            else {
                mViewActions.showPermissionSettingsDialog();
            }
        }
    }


    @Override
    public void onRequestPermissionResult(final int requestCode, @NonNull final String[] permissions,
                                          @NonNull final int[] grantResults)
    {
        // Results for other request codes pass through with no effect. Only the first grant result
        // is read, and an empty array, as after a cancellation, is treated like a denial.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {

            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Logger.d("ACCESS_FINE_LOCATION location permissions granted.");

            }
            else { // Permission denied.
                mViewActions.showPermissionSettingsDialog();
            }
        }
    }


    /**
     * Looks up this app's own package with flags 0. A null PackageInfo or a NameNotFoundException
     * leaves the result at 0.
     */
    private int checkTargetSdkVersion()
    {
        int targetSdkVersion = 0;
        try {
            final PackageInfo info = mContext.getPackageManager()
                                                             .getPackageInfo(mContext.getPackageName(), 0);
            if (info != null) {
                targetSdkVersion = info.applicationInfo.targetSdkVersion;
            }
        }
        catch (final PackageManager.NameNotFoundException e1) {
            Logger.d("NameNotFoundException");
        }
        return targetSdkVersion;
    }

    public interface LocationManagerWrapper
    {
        boolean isLocationServiceEnabled(Context context);

        boolean isLocationPermissionEnabled(Context context);
    }
}
