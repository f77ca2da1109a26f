/*
 * Adds a slide-in favorite-region bar to the map screen built by MapFragmentBase. A
 * FavoriteRegionBarViewModel scoped to this fragment drives it: its display flag reaches
 * shouldShowFavoriteRegionBar, which records the flag and animates the bar in or out, and its
 * question resource id sets the bar text. Taps go back to the view model through pressBar, with
 * this fragment as the view actions whose showFavoriteRegionMapUpdateFragment swaps in a fragment
 * through the hosting ActionBarController. The views are found in onCreateView, before the
 * observers are attached in onActivityCreated, so the show and hide methods can reach the bar.
 */
package com.obsatro.mydrive.trafficviewer.gui;

import android.animation.Animator;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obsatro.aivi.idxproxy.mapmanagement.FavoriteRegionBarViewModel;
import com.obsatro.aivi.idxproxy.mapmanagement.gui.FavoriteRegionContract;
import com.obsatro.mydrive.commons.ActionBarController;
import com.obsatro.mydrive.trafficviewer.R;

import nl.sylevia.commons.logging.Log;

@Log(tag = "MapFragment")
public class MapFragment extends MapFragmentBase implements FavoriteRegionContract.Bar.ViewActions {

    /**
     * Assigned in onActivityCreated, after the click listener is installed; the click lambdas read
     * this field at tap time, not when they are created.
     */
    private FavoriteRegionContract.Bar.UserActions mFavoriteRegionBarUserActions;
    private FrameLayout mFavoriteRegionBar;
    private TextView mFavoriteRegionBarText;
    private int mFavoriteRegionBarAnimationDuration;
    /**
     * Last display flag from the view model; showFavoriteRegionBar will not slide the bar in
     * unless it is true, and an empty question id in setText clears it.
     */
    private boolean mFavoriteRegionBarShouldBeShown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFavoriteRegionBarAnimationDuration = getResources()
                .getInteger(R.integer.tt_quick_animation_small_items_duration_in_ms);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View result = super.onCreateView(inflater, container, savedInstanceState);
        mFavoriteRegionBar = (FrameLayout) result.findViewById(R.id.fl_favorite_region_bar);
        mFavoriteRegionBarText = (TextView) result.findViewById(R.id.tv_favorite_region_button_text);

        mFavoriteRegionBar.setOnClickListener((v) -> mFavoriteRegionBarUserActions.pressBar(this));
        // Starts the bar offset by the resource value, so the show animation, which targets
        // translation 0, slides it into place.
        mFavoriteRegionBar.setTranslationY(getResources().getInteger(R.integer.discover_button_Y_translation));
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // ViewModelProviders.of(this) scopes the view model to this fragment, and both observers
        // below share that one instance.
        final FavoriteRegionBarViewModel viewModel = ViewModelProviders.of(this).get(FavoriteRegionBarViewModel.class);
        mFavoriteRegionBarUserActions = viewModel;

        // With the fragment as lifecycle owner, LiveData delivers values only while the fragment
        // is at least started and removes the observers when it is destroyed.
        viewModel.getShouldDisplayInformationBar().observe(this, this::shouldShowFavoriteRegionBar);
        viewModel.getBarQuestion().observe(this, this::setText);
    }

    /**
     * False hides the bar at once; true slides it in after the delay set in showFavoriteRegionBar.
     */
    public void shouldShowFavoriteRegionBar(final Boolean shouldDisplate) {
        mFavoriteRegionBarShouldBeShown = shouldDisplate;
        if (mFavoriteRegionBarShouldBeShown) {
            showFavoriteRegionBar();
        } else {
            hideFavoriteRegionBar();
        }
    }

    @Override
    public void showFavoriteRegionMapUpdateFragment(final Fragment fragment) {
        ((ActionBarController) getActivity()).replaceFragment(fragment);
    }

    /**
     * A null or 0 resource id counts as no question: the bar is hidden and the flag cleared, so a
     * direct showFavoriteRegionBar call does nothing until the view model sends true again.
     */
    public void setText(final Integer id) {
        if (id == null || id == 0) {
            shouldShowFavoriteRegionBar(false);
        } else {
            mFavoriteRegionBarText.setText(getString(id));
        }
    }

    public void showFavoriteRegionBar() {
        if (mFavoriteRegionBar != null && mFavoriteRegionBarShouldBeShown) {
            // Slides the bar to translation 0 after an 800 ms delay, over the resource duration;
            // the bar turns visible only when the animation actually starts.
            mFavoriteRegionBar.animate()
                    .setDuration(mFavoriteRegionBarAnimationDuration)
                    .translationY(0)
                    .setStartDelay(800)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(final Animator animation) {
                            mFavoriteRegionBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(final Animator animation) {
                            mFavoriteRegionBar.clearAnimation();
                            // Puts back the tap handler that the hide animation removes at its
                            // start, so the bar reacts to taps again only once it is fully shown.
                            mFavoriteRegionBar.setOnClickListener((v) -> mFavoriteRegionBarUserActions.pressBar(MapFragment.this));
                        }

                        @Override
                        public void onAnimationCancel(final Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(final Animator animation) {

                        }
                    }).start();
        }
    }

    public void hideFavoriteRegionBar() {
        if (mFavoriteRegionBar != null) {
            // Slides the bar down by its own height; before layout getHeight is 0, and the bar
            // then only turns GONE at the end without moving.
            mFavoriteRegionBar.animate()
                    .setDuration(mFavoriteRegionBarAnimationDuration)
                    .translationY(mFavoriteRegionBar.getHeight())
                    .setInterpolator(new AccelerateInterpolator())
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(final Animator animation) {
                            // Drops tap handling at once, so a tap during the slide-out does not
                            // reach the view model.
                            mFavoriteRegionBar.setOnClickListener(null);
                        }

                        @Override
                        public void onAnimationEnd(final Animator animation) {
                            mFavoriteRegionBar.clearAnimation();
                            // GONE after sliding out, so the hidden bar takes no layout space and
                            // gets no touches.
                            mFavoriteRegionBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(final Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(final Animator animation) {

                        }
                    }).start();
        }
    }

}
