/*
 * Shows a no-connection error screen in the traffic viewer and sends the host to its home screen
 * once the map view model reports that the map can be shown. The host is cast to
 * ActionBarController in onAttach, then used in onCreateView to set the title and hide the action
 * button, and later for navigation. A MapViewModel is created in onCreate, bound in onResume and
 * unbound in onPause, which ties its callbacks to the resumed period; only showMap acts on them.
 * The click handler swaps in mFragmentToLoadWhenButtonClicked, guarded by a flag that is cleared
 * once instance state has been saved.
 */
package com.obsatro.mydrive.trafficviewer.gui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.commons.ActionBarController;
import com.obsatro.mydrive.trafficviewer.MapViewModel;
import com.obsatro.mydrive.trafficviewer.R;
import com.obsatro.mydrive.ttcloud.navcloud.data.CloudSynchronizationManager;
import com.obsatro.mydrive.ttcloud.navcloud.data.FavoriteWrapper;

import java.util.Set;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

/**
 * The activity that contains this fragment must implement {@link ActionBarController}.
 */
@Log(tag = "NoNetworkErrorFragment")
public class NoNetworkErrorFragment extends Fragment implements MapViewModel.Callback, View.OnClickListener {

    protected ActionBarController mActionBarController;
    protected MapViewModel mViewModel;

    /**
     * Not assigned in this class; while it is null, a click only logs a warning.
     */
    protected Fragment mFragmentToLoadWhenButtonClicked;
    protected View mErrorActionGroup;
    protected TextView mErrorMessage;
    protected TextView mErrorTitle;
    protected ImageView mErrorIcon;
    /**
     * False once state is saved and true again from onCreate and onResume; fragment transactions
     * committed after onSaveInstanceState throw IllegalStateException, so onClick only replaces
     * while this is true.
     */
    protected boolean mCanUseFragmentManager = false;

    public NoNetworkErrorFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.traffic_viewer_no_connection_error_fragment, container, false);

        mErrorIcon = rootView.findViewById(R.id.iv_error_icon);
        mErrorTitle = rootView.findViewById(R.id.tv_error_title);
        mErrorMessage = rootView.findViewById(R.id.tv_error_message);
        mErrorActionGroup = rootView.findViewById(R.id.ll_error_action_area);

        // Relies on onAttach having set the controller; the fragment lifecycle runs onAttach
        // before onCreateView.
        mActionBarController.setTitle(getResources().getString(R.string.tt_mobile_title_trafficviewer));
        mActionBarController.hideActionButton();
        return rootView;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrown with the activity's name, so a host without ActionBarController fails at
            // attach time, not at first use.
            mActionBarController = (ActionBarController) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ActionBarController");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each fragment instance builds its own MapViewModel on the host activity.
        mViewModel = new MapViewModel(getActivity());
        mCanUseFragmentManager = true;
    }

    @Override
    public void onResume() {
        mCanUseFragmentManager = true;
        super.onResume();
        mViewModel.bind(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mViewModel.unbind();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        mCanUseFragmentManager = false;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(final View v) {
        // With no target fragment the click is logged and ignored; with a target but after state
        // save, it is dropped without a log.
        if (mFragmentToLoadWhenButtonClicked != null) {
            if (mCanUseFragmentManager) {
                final ActionBarController actionBarController = (ActionBarController) getActivity();
                actionBarController.replaceFragment(mFragmentToLoadWhenButtonClicked);
            }
        } else {
            Logger.w("Button was clicked, but no fragment-to-load was defined -> ignoring");
        }
    }

    /**
     * This and the other empty callbacks do nothing on this screen.
     */
    @Override
    public void onBound() {

    }

    @Override
    public void noNetworkConnection() {

    }

    @Override
    public void userNotLoggedIn() {

    }

    @Override
    public void startAddFavoriteFragment(final Coordinates coords, final String api, final Bundle extra) {

    }

    @Override
    public void closeBalloons() {

    }

    @Override
    public void exitFromSearchMode() {

    }

    @Override
    public void updateFavorites(final Set<FavoriteWrapper> favorites) {

    }

    @Override
    public void updateDestination(final Optional<Coordinates> coords, @Nullable final String degrees) {

    }

    /**
     * The only callback with behaviour: it sends the host to its home screen, or just logs when
     * getActivity returns null because the fragment is detached.
     */
    @Override
    public void showMap() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            final ActionBarController actionBarController = (ActionBarController) getActivity();
            actionBarController.goToHomeScreen();
        } else {
            Logger.v("Failed to load MapFragment because hosting activity == NULL");
        }
    }

    @Override
    public void reportError(final Exception e,
            final CloudSynchronizationManager.SynchronizationListener.ErrorSource errorSource) {
    }

    @Override
    public void resetMarker(final Bundle marker) {

    }
}
