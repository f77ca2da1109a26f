/*
 * Splits the location-permission flow into three roles: a presenter that starts the request, a
 * handler fed the permission results, and view actions that show one of three dialogs.
 */
package com.obsatro.mydrive.trafficviewer.presenters;

import android.support.annotation.NonNull;

public interface LocationPermissionContract
{
    interface Presenter
    {
        void requestLocationAccessFromUser();
    }


    interface PermissionResultHandler
    {
        void onRequestPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
    }


    interface ViewActions
    {
        void showLocationServicesDialog();

        void showPermissionRequestDialog();

        void showPermissionSettingsDialog();
    }
}
