/*
 * View actions to open the location settings or close the view, and a single positive-click user
 * action.
 */
package com.obsatro.mydrive.trafficviewer.presenters;

public interface LocationServicesFragmentContract
{
    interface ViewActions
    {
        void showLocationSettings();

        void dismiss();
    }


    interface UserActions
    {
        void onClickPositive();
    }
}
