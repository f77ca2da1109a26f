/*
 * Lets the user search for an address to use as a favorite, then passes the chosen result on to
 * AddFavoriteFragment. Each text change calls performSearch, which uses SearchHelper to post a
 * query after a delay. SearchResultsViewModel delivers the results, and a child SearchListFragment
 * shows them. A CombinedLocationProvider feeds the current location to the view model and, once
 * per resume, to a reverse geocode that sets the list's country code. The host activity must
 * implement ActionBarController. onCreate builds the provider and view model, onResume starts and
 * binds them, and onPause stops and unbinds them.
 */
package com.obsatro.mydrive.gui.fragments.favorites;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocodeData;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocodeListener;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocoder;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.ActionBarController;
import com.obsatro.mydrive.commons.UnitFormatHelper;
import com.obsatro.mydrive.commons.components.OnBackEventListener;
import com.obsatro.mydrive.commons.components.list.LocationListItem;
import com.obsatro.mydrive.commons.locationprovider.CombinedLocationProvider;
import com.obsatro.mydrive.trafficviewer.SearchResultsViewModel;
import com.obsatro.mydrive.trafficviewer.gui.AddFavoriteFragment;
import com.obsatro.mydrive.trafficviewer.gui.AddressSearchFragment;
import com.obsatro.mydrive.trafficviewer.gui.ScrollCallback;
import com.obsatro.mydrive.trafficviewer.gui.SearchCallback;
import com.obsatro.mydrive.trafficviewer.gui.SearchListFragment;
import com.obsatro.mydrive.trafficviewer.gui.SearchResultsFragment;
import com.obsatro.mydrive.ttcloud.navkitworker.FixForL2;
import com.obsatro.mydrive.ttcloud.navkitworker.SearchQueryBuilder;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Address;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Center;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.PoiCategoryType;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.SearchResponse;

import java.util.Locale;
import java.util.Vector;

/**
 * Allows the user to search for a location which they can set as a new favorite from this fragment.
 */
public class SearchFavoriteFragment extends AddressSearchFragment implements OnBackEventListener {
    /**
     * newInstance writes this argument, and onCreate rejects a non-null argument bundle that lacks
     * it.
     */
    private static final String KEY_FAVORITE_TYPE = "arg_favorite_type";

    /**
     * Text at the most recent performSearch; the delayed runnable reads it when it fires, and
     * onResume restores it into the search field.
     */
    private String mCurrentQuery = "";
    /**
     * Query last sent to the view model, or last empty query; executeQuery skips a query equal to
     * it.
     */
    private String mLastQuery = "";
    private SearchResultsViewModel mViewModel;
    private View mFragmentView;

    private final SearchHelper mSearchHelper = new SearchHelper();
    /**
     * Keeps the addresses of the last shown response across pause and resume so onResume can show
     * them again without a new request.
     */
    private final SearchResponse mSearchResponseCache = new SearchResponse();

    private SearchListFragment mSearchListAddresses;
    private EditText mSearchEditText;
    private ImageButton mSearchClearButton;
    private String mCountryCode;
    private ImageView mBigFavoriteIcon;
    private TextView mFavoriteTypeName;
    private EditText mFavoriteNameEditText;
    private Button mDoneButton;
    private FrameLayout mFavoriteNameFrameLayout;
    private AddFavoriteFragment.FavoriteType mFavoriteType;
    /**
     * Set on each resume and cleared only after a reverse geocode returns at least one result.
     */
    private boolean mNeedsUpdateToCurrentCountry;

    /**
     * Setting empty text fires the text watcher, so performSearch runs with an empty query and
     * shows the done button again.
     */
    private final View.OnClickListener mSearchClearButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            mSearchListAddresses.clear();
            mSearchEditText.setText("");

            showKeyboard(mSearchEditText);
        }
    };

    private final View.OnClickListener mFavoriteNameClearButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            mFavoriteNameEditText.setText("");
        }
    };

    private ActionBarController mActionBarController;
    private CombinedLocationProvider mLocationProvider;
    private EventBus mLocationProviderEventBus;

    public static SearchFavoriteFragment newInstance(final AddFavoriteFragment.FavoriteType favoriteType) {
        SearchFavoriteFragment addFavoriteFragment = new SearchFavoriteFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_FAVORITE_TYPE, favoriteType);
        addFavoriteFragment.setArguments(args);
        return addFavoriteFragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment instance; started in onResume and stopped in onPause.
        mLocationProvider = new CombinedLocationProvider(getActivity());
        mLocationProviderEventBus = mLocationProvider.getEventBus();

        mViewModel = new SearchResultsViewModel(getActivity());

        // Device locale country, used to format distances and results; the list's own country code
        // comes later from reverse geocoding.
        mCountryCode = Locale.getDefault().getISO3Country();
        Bundle args = getArguments();
        if (args != null ) {
            if (!args.containsKey(KEY_FAVORITE_TYPE)) {
                throw new IllegalArgumentException("Missing key in arguments: " + KEY_FAVORITE_TYPE);
            }
            mFavoriteType = (AddFavoriteFragment.FavoriteType) getArguments().getSerializable(KEY_FAVORITE_TYPE);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View fragmentView = inflater.inflate(R.layout.search_favorite_fragment, container, false);

        mFragmentView = fragmentView.findViewById(R.id.rl_fragment_layout);
        enableFocusForView(mFragmentView);

        // The child list is added only on a first creation with no existing field. After a
        // restore, the child manager already holds it, so it is looked up by its container id
        // instead of being added twice.
        if (savedInstanceState == null && mSearchListAddresses == null) {
            mSearchListAddresses = SearchListFragment.newInstance(SearchListFragment.ADDRESS_TYPE);

            final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.fl_search_results, mSearchListAddresses).commit();
        } else if (mSearchListAddresses == null) {
            mSearchListAddresses = (SearchListFragment) getChildFragmentManager().findFragmentById(R.id.fl_search_results);
        }
        // Callbacks are set on every view creation so a looked-up child also reports to this
        // fragment.
        mSearchListAddresses.setSearchCallback(mSearchCallback);
        mSearchListAddresses.setScrollCallback(mScrollCallback);

        mBigFavoriteIcon = (ImageView) fragmentView.findViewById(R.id.iv_big_favorite_icon);
        mFavoriteTypeName = (TextView) fragmentView.findViewById(R.id.tv_favorite_type_name);
        mSearchEditText = (EditText) fragmentView.findViewById(R.id.et_search);
        mSearchClearButton = (ImageButton) fragmentView.findViewById(R.id.ib_delete_query);
        mFavoriteNameFrameLayout = (FrameLayout) fragmentView.findViewById(R.id.fl_favorite_name);
        mFavoriteNameEditText = (EditText) fragmentView.findViewById(R.id.et_favorite_name);

        ImageButton favNameClearButton = (ImageButton) fragmentView.findViewById(R.id.btn_clear_favorite_name);
        favNameClearButton.setOnClickListener(mFavoriteNameClearButtonListener);

        mDoneButton = (Button) fragmentView.findViewById(R.id.btn_done);
        // Needs mFavoriteType from onCreate and the views found above.
        fillResourcesData();

        return fragmentView;
    }

    private void fillResourcesData() {
        // Every type supplies its icon. REGULAR hides the type label, and every other type shows
        // its name there.
        mBigFavoriteIcon.setImageResource(mFavoriteType.getFavoriteIconRes());
        changeViewsVisibilityForRegularFavorite(View.VISIBLE);

        if (mFavoriteType == AddFavoriteFragment.FavoriteType.REGULAR) {
            mFavoriteTypeName.setVisibility(View.GONE);
        } else {
            mFavoriteTypeName.setText(mFavoriteType.getFavoriteNameRes());
            mFavoriteTypeName.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The done button follows the given visibility, but the name field can only appear for REGULAR
     * favorites. For example, performSearch with text passes GONE and hides both, while an empty
     * query passes VISIBLE and shows them again.
     */
    private void changeViewsVisibilityForRegularFavorite(final int visibility) {
        mDoneButton.setVisibility(visibility);
        if (mFavoriteType == AddFavoriteFragment.FavoriteType.REGULAR) {
            mFavoriteNameFrameLayout.setVisibility(visibility);
        } else {
            mFavoriteNameFrameLayout.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // A host that does not implement ActionBarController fails here with a clearer message
        // than a later cast error.
        try {
            mActionBarController = (ActionBarController) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity + " must implement ActionBarController");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        hideKeyboard(mFragmentView);
        // Restores the separator that onActivityCreated hid.
        mActionBarController.showSeparator(true);
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Listeners are attached here, after the view exists, so the fields set in onCreateView
        // are ready.
        initSearchEditText();
        mActionBarController.setTitle(getString(mFavoriteType.getActionBarTitleRes()));
        mActionBarController.showSeparator(false);
    }

    private void initSearchEditText() {
        mSearchClearButton.setOnClickListener(mSearchClearButtonListener);
        mSearchEditText.addTextChangedListener(mSearchEditTextWatcher);
        mSearchEditText.setHint(R.string.tt_mobile_search_hint);
        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // && binds tighter than ||, so the check is an Enter key event or the search
                // action. Returning false lets the default editor handling continue after the
                // keyboard is hidden.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
                        actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard(mFragmentView);
                }
                return false;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels a pending delayed query and any request in flight before the view model is
        // unbound.
        mSearchHelper.clear();

        mLocationProviderEventBus.unregister(this);
        mLocationProvider.stop();

        mViewModel.unbind();
    }

    @Override
    public void onResume() {
        super.onResume();

        mNeedsUpdateToCurrentCountry = true;
        mLocationProvider.start();
        mLocationProviderEventBus.register(this);
        mViewModel.bind(mSearchResultsViewModelCallback);
        // Restores a name saved when a result was picked; a back press clears it first.
        mFavoriteNameEditText.setText(getFavoriteNameFromPreferences());

        // Restoring the text fires the watcher, whose performSearch resets mLastQuery to empty and
        // posts a query. Setting mLastQuery to mCurrentQuery right afterwards makes the posted
        // executeQuery skip it, so the cached results are shown without a new request.
        if (!mSearchResponseCache.isEmpty() && !TextUtils.isEmpty(mCurrentQuery)) {
            mSearchEditText.setText(mCurrentQuery);
            mLastQuery = mCurrentQuery;
            showSearchResults(mSearchResponseCache);

            //Move the Cursor to the last character position.
            mSearchEditText.setSelection(mSearchEditText.getText().length());
        } else {
            showKeyboard(mSearchEditText);
        }
    }

    @NonNull
    private String getFavoriteNameFromPreferences() {
        // Returns an empty string when no name is stored.
        return PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("pref_favorite_name", "");
    }

    private void saveFavoriteNameToPreferences(final String favoriteName) {
        Context context = getActivity().getApplicationContext();
        // Application context so the write does not hold the activity; apply writes
        // asynchronously. Passing null, as onBackEvent does, removes the entry so the next read
        // returns "".
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_favorite_name", favoriteName).apply();
    }

    /**
     * Delivered by the provider's Guava bus, registered in onResume. Every fix goes to the view
     * model, but reverse geocoding runs only while the flag is set. The flag clears only in a
     * successful callback, so several geocode requests may start before the first answers. Errors
     * are ignored, so the next fix tries again.
     */
    @Subscribe
    public void handleNewLocation(final CombinedLocationProvider.LocationEvent event) {
        Optional<Location> newLocation = event.getLocation();
        if (newLocation.isPresent()) {
            Location location = newLocation.get();
            Coordinates coord = new Coordinates(location.getLatitude(), location.getLongitude());
            mViewModel.setCurrentLocation(location);
            if (mNeedsUpdateToCurrentCountry && mSearchListAddresses != null) {
                ReverseGeocoder.reverseGeocode(coord, new ReverseGeocodeListener() {
                    @Override
                    public void handleReverseGeocode(final Vector<ReverseGeocodeData> reverseGeocodeDatas, final Object o) {
                        if(!reverseGeocodeDatas.isEmpty()) {
                            // Only the first result is used; its ISO3 code becomes the list's
                            // current country.
                            ReverseGeocodeData reverseGeocodeData = reverseGeocodeDatas.get(0);
                            mSearchListAddresses.setCurrentCountryCode(reverseGeocodeData.countryISO3);
                            mNeedsUpdateToCurrentCountry = false;
                        }
                    }

                    @Override
                    public void handleError(final Object o) {
                    }
                }, null);
            }
        }
    }

    private void showSearchResults(final SearchResponse searchResponse) {
        // Hides the spinner that executeQuery shows.
        stopSpinnerAnimation();

        // Only the addresses are copied, into the same cache instance.
        mSearchResponseCache.getMatches().setAddresses(searchResponse.getMatches().getAddresses());

        SearchResultsFragment.showUnified(searchResponse, mSearchListAddresses, getResources(), mCountryCode);
    }

    private void stopSpinnerAnimation() {
        if (mSearchListAddresses != null) {
            mSearchListAddresses.setProgressBarVisibility(View.GONE);
        }
    }

    private LocationListItem<Address> addressToListItem(final Address address) {
        String secondaryText = address.getStandardAddressForSearchResult();
        int distance = address.getMatchQuality().getDistanceInMeters();
        String distanceForLocale = UnitFormatHelper.getDistanceForLocale(getResources(), distance, mCountryCode);
        return new LocationListItem<>(null, secondaryText, distanceForLocale, address, PoiCategoryType.Constants.DEFAULT_FLAG);
    }

    @Override
    public boolean onBackPressed() {
        // Both back paths share onBackEvent, and returning true marks the press as handled.
        return onBackEvent();
    }

    @Override
    public boolean onActionBarBackPressed() {
        return onBackEvent();
    }

    private boolean onBackEvent() {
        hideKeyboard(mFragmentView);
        // Clears the stored name so the next visit starts with an empty name field.
        saveFavoriteNameToPreferences(null);
        mActionBarController.popBackStack();

        return true;
    }

    @Override
    protected void performSearch() {
        mSearchHelper.clear();
        mCurrentQuery = mSearchEditText.getText().toString();
        mSearchListAddresses.clear();
        // When the query is empty after FixForL2.fixForSpacesPluses, no search is posted, and the
        // done and name views return.
        if (FixForL2.fixForSpacesPluses(mCurrentQuery).isEmpty()) {
            mLastQuery = mCurrentQuery;
            stopSpinnerAnimation();
            changeViewsVisibilityForRegularFavorite(View.VISIBLE);
        } else {
            // Reset so executeQuery will not skip the posted query as a repeat.
            mLastQuery = "";
            mSearchHelper.startSearch();
            changeViewsVisibilityForRegularFavorite(View.GONE);
        }
    }

    private final TextWatcher mSearchEditTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            // Skipped in test builds, so tests can set the text without starting searches.
            if (!isTestBuildType()) {
                performSearch();
            }
        }

        @Override
        public void afterTextChanged(final Editable s) {
        }
    };

    private final SearchResultsViewModel.Callback mSearchResultsViewModelCallback = new SearchResultsViewModel.Callback() {

        @Override
        public void onBound() {

        }

        // All results are shown like address results, and POI results are ignored.
        @Override
        public void showAllSearchResults(final SearchResponse searchResponse) {
            showAddressSearchResults(searchResponse);
        }

        @Override
        public void showAddressSearchResults(final SearchResponse searchResponse) {
            showSearchResults(searchResponse);
        }

        @Override
        public void showPOISearchResults(final SearchResponse searchResponse) {
        }

        @Override
        public void showErrorMessage() {
            showErrorDialog(R.string.tt_mobile_error2);
            // The spinner is hidden after an error so it does not stay on screen.
            mSearchListAddresses.setProgressBarVisibility(View.INVISIBLE);
        }
    };

    private final SearchCallback mSearchCallback = new SearchCallback() {
        @Override
        public void selectedSearchResult(final Address address) {
            hideKeyboard(mFragmentView);
            // Saves the typed name so it can be shown again when this fragment resumes.
            saveFavoriteNameToPreferences(mFavoriteNameEditText.getText().toString());

            // The favorite's coordinates come from the centre of the address geometry.
            Center center = address.getGeometry().getCenter();
            Coordinates coordinates = new Coordinates(center.getLatitude(), center.getLongitude());
            String standardAddress = address.getStandardAddressForSearchResult();

            AddFavoriteFragment addFavoriteFragment = AddFavoriteFragment.newInstance(
                    AddFavoriteFragment.FlowType.ADD_FAVORITE_FROM_MY_PLACES_MENU,
                    mFavoriteType,
                    standardAddress,
                    coordinates);

            mActionBarController.replaceFragment(addFavoriteFragment);
        }
    };

    private final ScrollCallback mScrollCallback = new ScrollCallback() {
        @Override
        public void onScroll() {
            hideKeyboard(mFragmentView);
        }
    };

    /**
     * Helps with any operations required to start a search.
     *
     * @see #performSearch()
     */
    private class SearchHelper {
        /**
         * Delay in milliseconds, as postDelayed takes it, between the last text change and the
         * query.
         */
        private static final int SEARCH_START_OFFSET = 500;
        /**
         * A no-argument Handler runs its posts on the looper of the thread that creates the
         * fragment.
         */
        private final Handler mHandler = new Handler();
        private final SearchQueryBuilder.SearchType mSearchType = SearchQueryBuilder.SearchType.All;

        private final Runnable mStartSearch = new Runnable() {
            @Override
            public void run() {
                // Reads mCurrentQuery when it runs, not when it was posted.
                executeQuery(mCurrentQuery);
            }
        };

        public void startSearch() {
            mHandler.postDelayed(mStartSearch, SEARCH_START_OFFSET);
        }

        public void clear() {
            // Cancels both the in-flight request of this search type and any query still waiting
            // in the handler.
            mViewModel.cancelCurrentRequest(mSearchType);
            mHandler.removeCallbacks(mStartSearch);
        }

        public void executeQuery(final String query) {
            boolean newQueryNecessary = isNewQueryNecessary(query);
            if (newQueryNecessary) {
                // Recorded before the request is sent, so the same query is not sent twice.
                mLastQuery = mCurrentQuery;
                mViewModel.performSearch(query, mSearchType);
                mSearchListAddresses.clear();
                // The spinner stays visible until showSearchResults or showErrorMessage hides it.
                mSearchListAddresses.setProgressBarVisibility(View.VISIBLE);
            }
        }

        private boolean isNewQueryNecessary(final String query) {
            // False before the child list exists or when the query matches the last one sent.
            return mSearchListAddresses != null && !query.equals(mLastQuery);
        }
    }
}
