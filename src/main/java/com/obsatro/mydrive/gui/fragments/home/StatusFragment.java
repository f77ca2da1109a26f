/*
 * Shows the home status screen as two tiles: a device tile for the Bluetooth connection and a
 * service tile for login and network state. The tile contents are set only by a StatusViewModel,
 * through its Callback methods. onCreateView inflates the layout, caches the tile views, wires the
 * login and renew buttons, then creates and binds the view model. onDestroyView unbinds it. The
 * host activity must implement ActionBarController, which is used for the screen title and to swap
 * in the login or services fragment.
 */
package com.obsatro.mydrive.gui.fragments.home;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsatro.commons.animation.RotateAnimation;
import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.ActionBarController;
import com.obsatro.mydrive.tomtomservices.gui.loginassociation.login.LoginFragment;
import com.obsatro.mydrive.tomtomservices.gui.loginassociation.ttservices.TTServicesFragment;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

@Log(tag = "StatusFragment")
public class StatusFragment extends Fragment implements View.OnClickListener, StatusViewModel.Callback {

    private ActionBarController mActionBarController;

    private StatusViewModel mViewModel;

    private ImageView mDeviceTileIcon;
    private TextView mDeviceTileTitle;
    private TextView mDeviceTileBody;
    private ImageView mServiceTileIcon;
    private TextView mServiceTileTitle;
    private TextView mServiceTileBody;
    private ImageView mServiceTileLoading;
    private View mServiceTileLoginGroup;
    private View mServiceTileRenewGroup;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        try {
            // The cast is checked here, at attach time, so a host activity of the wrong type fails
            // at once with a clear message instead of failing later in onCreateView or onClick.
            mActionBarController = (ActionBarController) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ActionBarController");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.home_fragment, container, false);

        // The views are cached because the callback methods write into them later; each id must
        // exist in home_fragment or the field stays null and the matching display method throws.
        mDeviceTileIcon = (ImageView) fragmentView.findViewById(R.id.iv_homescreen_devicetile_icon);
        mDeviceTileTitle = (TextView) fragmentView.findViewById(R.id.tv_homescreen_devicetile_title);
        mDeviceTileBody = (TextView) fragmentView.findViewById(R.id.tv_homescreen_devicetile_body);
        mServiceTileIcon = (ImageView) fragmentView.findViewById(R.id.iv_homescreen_servicetile_icon);
        mServiceTileTitle = (TextView) fragmentView.findViewById(R.id.tv_homescreen_servicetile_title);
        mServiceTileBody = (TextView) fragmentView.findViewById(R.id.tv_homescreen_servicetile_body);
        mServiceTileLoading = (ImageView) fragmentView.findViewById(R.id.iv_homescreen_servicetile_loading);
        mServiceTileLoginGroup = fragmentView.findViewById(R.id.ll_homescreen_login);
        mServiceTileRenewGroup = fragmentView.findViewById(R.id.ll_homescreen_renew);

        // Both buttons share this fragment as listener; onClick tells them apart by view id.
        fragmentView.findViewById(R.id.btn_home_login).setOnClickListener( this );
        fragmentView.findViewById(R.id.btn_home_renew).setOnClickListener( this );

        // Binding must come after all the findViewById calls, because callbacks from the view
        // model write straight into these fields.
        attachViewModel();

        mActionBarController.setTitle(getResources().getString(R.string.tt_mobile_title_home));

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the attach in onCreateView, so each view instance gets its own view model and
        // the model's event subscriptions end with the view.
        detachViewModel();
    }

    private void attachViewModel() {
        // A fresh model is built for every created view, with the activity as its context.
        mViewModel = new StatusViewModel(getActivity());
        mViewModel.bind(this);
    }

    @Override
    public void onBound() {
        // Nothing to do at the moment.
    }

    @Override
    public void displayBluetoothDisabled() {
        mDeviceTileIcon.setImageResource(R.drawable.ic_nav_not_connected);
        mDeviceTileTitle.setText(R.string.tt_mobile_devicetile_title_btoff);
        mDeviceTileBody.setText(R.string.tt_mobile_devicetile_body_btoff);
    }

    @Override
    public void displayBluetoothNotConnected() {
        mDeviceTileIcon.setImageResource(R.drawable.ic_nav_not_connected);
        mDeviceTileTitle.setText(R.string.tt_mobile_devicetile_title_nopnd);
        mDeviceTileBody.setText(R.string.tt_mobile_devicetile_body_nopnd);
    }

    @Override
    public void displayBluetoothConnected(String connectedPndType) {
        mDeviceTileIcon.setImageResource(R.drawable.ic_nav_connected);
        // The title string is a format pattern whose placeholder takes the connected device type;
        // the view model passes it upper-cased, or as an empty string when the type is unknown.
        mDeviceTileTitle.setText(String.format(getResources().getString(R.string.tt_mobile_devicetile_title_yespnd), connectedPndType));
        mDeviceTileBody.setText(R.string.tt_mobile_devicetile_body_yespnd);
    }

    @Override
    public void displayUserNotLoggedIn() {
        mServiceTileIcon.setImageResource(R.drawable.ic_traffic_not_active);
        mServiceTileTitle.setText(R.string.tt_mobile_servicestile_title_subinactive);
        mServiceTileBody.setText(R.string.tt_mobile_servicestile_body_subinactive);
        // Not logged in shows the login group and hides the renew group.
        mServiceTileLoginGroup.setVisibility(View.VISIBLE);
        mServiceTileRenewGroup.setVisibility(View.GONE);

        // A state result has arrived, so the loading spinner is hidden.
        stopSpinnerAnimation(mServiceTileLoading);
    }

    @Override
    public void noNetworkConnection() {
        mServiceTileIcon.setImageResource(R.drawable.ic_traffic_not_active);
        mServiceTileTitle.setText(R.string.tt_mobile_servicestile_title_networkoff);
        mServiceTileBody.setText(R.string.tt_mobile_servicestile_body_networkoff);
        // Without a network neither action is offered, so both button groups are hidden.
        mServiceTileLoginGroup.setVisibility(View.GONE);
        mServiceTileRenewGroup.setVisibility(View.GONE);

        stopSpinnerAnimation(mServiceTileLoading);
    }

    private void detachViewModel() {
        mViewModel.unbind();
        mViewModel = null;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_home_login:
                ((ActionBarController) getActivity()).replaceFragment(new LoginFragment());
                break;

            case R.id.btn_home_renew:
                ((ActionBarController) getActivity()).replaceFragment(new TTServicesFragment());
                break;

            default:
                // Only the two buttons registered in onCreateView should reach here.
                Logger.w("Click event received for unknown view -> ignoring");
                break;
        }
    }

    private void startSpinnerAnimation(View loadingProgress) {
        // Makes the view visible before rotating it, so the animation can be seen.
        loadingProgress.setVisibility(View.VISIBLE);
        loadingProgress.startAnimation(RotateAnimation.generate());
    }

    private void stopSpinnerAnimation(View loadingProgress) {
        // Clears the animation as well as hiding the view, so the rotation does not keep running
        // while the view is gone.
        loadingProgress.setVisibility(View.GONE);
        loadingProgress.clearAnimation();
    }
}
