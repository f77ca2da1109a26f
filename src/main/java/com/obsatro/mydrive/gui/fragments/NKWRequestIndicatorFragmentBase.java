/*
 * A base fragment that geocodes one address through SearchResultsViewModel and reports whether it
 * found one, zero or many matches. onCreateView creates the view model and progress animation, and
 * onResume binds the callback, sets the title and, outside test builds, animates and searches. The
 * bound callback counts matches and dispatches to the subclass's NKWResultCallback. It also marks
 * the arguments, so the next resume pops this fragment off the back stack. onPause unbinds the
 * view model.
 */
package com.obsatro.mydrive.gui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.ActionBarController;
import com.obsatro.mydrive.commons.components.TTDialogFragment;
import com.obsatro.mydrive.trafficviewer.SearchResultsViewModel;
import com.obsatro.mydrive.trafficviewer.gui.AddressSearchFragment;
import com.obsatro.mydrive.ttcloud.navkitworker.SearchQueryBuilder;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Address;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Matches;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.SearchResponse;

public abstract class NKWRequestIndicatorFragmentBase extends AddressSearchFragment {
    /**
     * An arguments flag set when results arrive. getBoolean reads false when it is missing.
     */
    private static final String ARG_ENTER_BACK_FLOW = "is-back-flow";
    private Animation mProgressBarAnimation;
    protected ActionBarController mActionBarController;
    private SearchResultsViewModel mViewModel;

    /**
     * This returns no view. Subclasses must call it and then inflate their own layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mViewModel = new SearchResultsViewModel(getActivity().getApplicationContext());
        mProgressBarAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The host activity must implement ActionBarController. Otherwise attaching fails with a
     * ClassCastException that names the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mActionBarController = (ActionBarController) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement ActionBarController");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to this fragment after results were delivered pops it, so the user does not
        // land back on a spent progress screen. The fragment needs an arguments Bundle, or this
        // line throws.
        if (getArguments().getBoolean(ARG_ENTER_BACK_FLOW)) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
        // The callback is bound before the search starts, so results cannot arrive with no
        // listener.
        mViewModel.bind(mOnContactGeocodeListener);
        mActionBarController.setTitle(getTitle());
        // Test builds skip the automatic search; performTestSearch starts it by hand.
        if (!isTestBuildType()) {
            startAnimation();
            performSearch();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mViewModel.unbind();
    }

    private View getProgressBarView() {
        View fragment = getView();
        // This is null before the view exists or when the layout lacks iv_progress, and
        // startAnimation then does nothing.
        return fragment != null ? fragment.findViewById(R.id.iv_progress) : null;
    }

    private void startAnimation() {
        View progressBarView = getProgressBarView();
        if (progressBarView != null) {
            progressBarView.startAnimation(mProgressBarAnimation);
        }
    }

    @Override
    protected void performSearch() {
        // The search always uses the Address type, with the subclass's query string.
        mViewModel.performSearch(getAddressToSearch(), SearchQueryBuilder.SearchType.Address);
    }

    @Override
    public void performTestSearch() {
        if (!isTestBuildType()) {
            throw new IllegalStateException("This method can be called only from espresso build");
        }
        performSearch();
    }
    protected SearchResultsViewModel getViewModel() {
        return mViewModel;
    }

    protected abstract NKWResultCallback getNKWResultCallback();

    protected abstract String getTitle();

    protected abstract String getAddressToSearch();

    private final SearchResultsViewModel.Callback mOnContactGeocodeListener = new SearchResultsViewModel.Callback() {

        @Override
        public void showAllSearchResults(SearchResponse results) {
            showAddressSearchResults(results);
        }

        @Override
        public void showAddressSearchResults(SearchResponse results) {
            // The flag is set before dispatch, so any resume after navigation pops this fragment.
            getArguments().putBoolean(ARG_ENTER_BACK_FLOW, true);
            Matches matches = results.getMatches();
            int totalMatches = matches.getTotalMatches();
            // Exactly one match passes the first address on. A total of 0 means no result, and any
            // other total, including negative values, counts as many.
            if (totalMatches == 1) {
                Address geocodeAddress = matches.getAddresses().get(0);
                getNKWResultCallback().onOneResult(geocodeAddress);
            } else if (totalMatches == 0) {
                getNKWResultCallback().onZeroResult();
            } else {
                getNKWResultCallback().onManyResults();
            }
        }

        @Override
        public void showPOISearchResults(SearchResponse results) {
            // Address searches never produce POI results here.
            throw new UnsupportedOperationException();
        }

        @Override
        public void showErrorMessage() {
            // The error dialog's OK button pops the back stack, which leaves this screen.
            showErrorDialog(R.string.tt_mobile_error2, new OnErrorDialogButtonClick());
        }

        @Override
        public void onBound() {

        }
    };

    private class OnErrorDialogButtonClick implements TTDialogFragment.OnOkClick {

        @Override
        public void onOkClick(FragmentActivity activity) {
            mActionBarController.popBackStack();
        }
    }

    /**
     * Implemented by subclasses. Exactly one method is called for each search response.
     */
    public interface NKWResultCallback {

        void onOneResult(Address result);

        void onZeroResult();

        void onManyResults();
    }
}
