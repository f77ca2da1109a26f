/*
 * Represents the cloud account row. Its view shows a subtitle saying whether the cloud helper
 * reports a login, and tapping it swaps in the logout screen when logged in or the login screen
 * otherwise. Both the subtitle and the action read the login state at call time, so they follow
 * its current value.
 */
package com.obsatro.mydrive.tomtomservices.gui.loginassociation.ttservices;

import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obsatro.mydrive.commons.ActionBarController;
import com.obsatro.mydrive.tomtomservices.R;
import com.obsatro.mydrive.tomtomservices.gui.loginassociation.login.LoginFragment;
import com.obsatro.mydrive.tomtomservices.gui.loginassociation.login.LogoutFragment;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;

public class TTServicesTTCloudItem extends TTServicesAbstractListItem {

    private static final String TAG = TTServicesTTCloudItem.class.getSimpleName();

    public TTServicesTTCloudItem(FragmentActivity activity) {
        super(activity);
    }

    @Override
    public View getView() {
        LayoutInflater layoutInflater = LayoutInflater.from(mActivity);
        // A null parent means the row is inflated without layout parameters from a container, and
        // a new view is built on each call.
        View view = layoutInflater.inflate(R.layout.list_item_ttcloud, null);
        updateTTCloudStatusView(view);
        return view;
    }

    @Override
    public void performAction() {
        Log.d(TAG, "performAction()");
        // The state is queried on every tap rather than cached, so a login made since the row was
        // drawn still leads to the logout screen.
        boolean isNCLoggedIn = NavCloudHelper.getInstance(mActivity).isLoggedIn();
        if (isNCLoggedIn) {
            displayLogoutView();
        } else {
            displayLoginView();
        }
    }

    protected void updateTTCloudStatusView(View view) {
        Log.d(TAG, "updateTTCloudStatusView()");

        TextView subtitles = (TextView) view.findViewById(R.id.tv_list_control_secondary);
        subtitles.setText(getSubtitle());
    }

    private String getSubtitle() {
        boolean isNCLoggedIn = NavCloudHelper.getInstance(mActivity).isLoggedIn();

        return (isNCLoggedIn) ? mActivity.getString(R.string.tt_mobile_ttservices_ttcloud_active) : mActivity
                .getString(R.string.tt_mobile_ttservices_ttcloud_notloggedin);
    }

    private void displayLogoutView() {
        Log.d(TAG, "displayLogoutView()");
        ((ActionBarController) mActivity).replaceFragment(new LogoutFragment());
    }

    /**
     * Requires the activity to implement ActionBarController, otherwise the cast throws.
     */
    public void displayLoginView() {
        Log.d(TAG, "displayLoginView()");
        ((ActionBarController) mActivity).replaceFragment(new LoginFragment());
    }
}
