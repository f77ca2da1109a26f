/*
 * Presenter for a view that asks the user to turn on location services. A positive click clears a
 * stored flag and opens the location settings, and on resume the view dismisses itself once
 * services are on.
 */
package com.obsatro.mydrive.trafficviewer.presenters;

import android.content.Context;
import android.support.annotation.NonNull;

import com.obsatro.mydrive.MyDriveServices;
import com.obsatro.mydrive.managers.LocationManagerImpl;
import com.obsatro.mydrive.mvp.MyDrivePresenter;

public class LocationServicesFragmentPresenter implements MyDrivePresenter, LocationServicesFragmentContract.UserActions
{
    private final Context                                mContext;

    private final LocationServicesFragmentContract.ViewActions mViewActions;

    private final MyDriveServices mMyDriveServices;


    public LocationServicesFragmentPresenter(@NonNull final Context context,
                                             @NonNull final LocationServicesFragmentContract.ViewActions viewActions)
    {
        mContext = context;
        mMyDriveServices = new MyDriveServices(context);
        mViewActions = viewActions;
    }

    @Override
    public void resume()
    {
        // Checked on every resume, so coming back from settings with services enabled closes the
        // view; if services are still off, the view stays open.
        if (LocationManagerImpl.isLocationServiceEnabled(mContext)) {
            mViewActions.dismiss();
        }
    }

    @Override
    public void pause()
    {

    }

    @Override
    public void destroy()
    {

    }

    @Override
    public void onClickPositive()
    {
        // commit writes synchronously, so the flag is already false when the settings screen
        // opens.
        mMyDriveServices.getSharedPreferences().edit()
                        .putBoolean("FIRST_LOCATION_ARRIVED", false)
                        .commit();

        mViewActions.showLocationSettings();
    }
}
