/*
 * Shows live search results for the text typed in the action bar's search box, in a two-page pager
 * of result lists. Each text change goes through performSearch, which debounces by posting a
 * delayed query. The view model runs the search and calls back into the show…SearchResults
 * methods, which fill the lists and record which query the cached response answers. That
 * request/response query pair and the cache let onResume redraw old results without a new request,
 * while location events feed the view model and, once per resume, set the lists' country code.
 * Picking a result packs it into a Bundle that the action bar controller shows on the map.
 */
package com.obsatro.mydrive.trafficviewer.gui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocodeData;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocodeListener;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocoder;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.commons.ActionBarController;
import com.obsatro.mydrive.commons.UnitFormatHelper;
import com.obsatro.mydrive.commons.components.OnBackEventListener;
import com.obsatro.mydrive.commons.components.list.LocationListItem;
import com.obsatro.mydrive.commons.contact.ContactBundle;
import com.obsatro.mydrive.commons.imported.ImportedLocationBundle;
import com.obsatro.mydrive.commons.locationprovider.CombinedLocationProvider;
import com.obsatro.mydrive.trafficviewer.R;
import com.obsatro.mydrive.trafficviewer.SearchResultsViewModel;
import com.obsatro.mydrive.ttcloud.navkitworker.FixForL2;
import com.obsatro.mydrive.ttcloud.navkitworker.SearchQueryBuilder;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Address;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Poi;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.PoiCategoryType;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.SearchResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class SearchResultsFragment extends AddressSearchFragment
        implements SearchResultsViewModel.Callback,
        TextWatcher, OnBackEventListener, SearchCallback {
    private static final String TAG = SearchResultsFragment.class.getSimpleName();

    /**
     * Delay in milliseconds between the last text change and the query; every keystroke restarts
     * it.
     */
    private static final int SEARCH_START_OFFSET = 500;
    /**
     * Page count for the adapter: page 0 holds the unified address list, page 1 the POI list.
     */
    private static final int SEARCH_PAGE_AMOUNT = 2;

    /**
     * Decides how selectedSearchResult packs a picked result; setupPager sets ALL, so the ADDRESS
     * default holds only before the view is created.
     */
    public enum SearchMode {
        ADDRESS(0),
        POI(1),
        ALL(2);

        private final int mode;

        SearchMode(int mode) {
            this.mode = mode;
        }

        public int getValue() {
            return mode;
        }
    }

    private final boolean mSeparateSearch;
    /**
     * Bound to the looper of the thread that constructs the fragment; mStartSearch is posted to
     * and removed from this handler.
     */
    private final Handler mHandler = new Handler();

    private CombinedLocationProvider mLocationProvider;
    private EventBus mLocationProviderEventBus;
    private ActionBarController mActionBarController;

    ViewPager mPager;

    private SearchResultsViewModel mViewModel;

    private View mAddressPageIndicator;
    private View mPoiPageIndicator;

    /**
     * Debounced search step posted by performSearch; it reads mCurrentQuery when it runs, so it
     * searches the latest text rather than the text at posting time.
     */
    private final Runnable mStartSearch = new Runnable() {
        @Override
        public void run() {
            executeQuery(mCurrentQuery);
        }
    };

    /**
     * ISO3 country from the default locale, used here only for formatting distances; the
     * reverse-geocoded country goes to the list fragments instead.
     */
    private String mCountryCode;
    /**
     * Set on each resume and cleared after a reverse geocode that returns data, so the country
     * lookup succeeds at most once per resume.
     */
    private boolean mNeedsUpdateToCurrentCountry;

    private SearchMode mSearchMode = SearchMode.ADDRESS;
    /**
     * Text currently in the search box, replaced on every change.
     */
    private String mCurrentQuery = "";
    /**
     * Query most recently sent to the view model; each show method copies it into
     * mLastResponseQuery when a response arrives.
     */
    private String mLastRequestQuery = "";
    /**
     * Query the cached results belong to; empty means there is no valid cache. isNewQueryNecessary
     * compares new text against it to avoid repeating a finished search.
     */
    private String mLastResponseQuery = "";

    /**
     * Last matches received, kept so onResume can redraw them without a new request.
     */
    private final SearchResponse mSearchResponseCache = new SearchResponse();

    /**
     * Assigned by the pager adapter when pages are created or reattached and null until then,
     * which is why most uses check for null.
     */
    private SearchListFragment mSearchListAddresses;
    private SearchListFragment mSearchListPois;

    public SearchResultsFragment() {
        mSeparateSearch = false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement ActionBarController; every search-box, keyboard and
            // navigation call goes through this reference.
            mActionBarController = (ActionBarController) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement ActionBarController");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLocationProvider = new CombinedLocationProvider(getActivity());
        mLocationProviderEventBus = mLocationProvider.getEventBus();
        mViewModel = new SearchResultsViewModel(getActivity());
        // getISO3Country gives a three-letter code, matching the countryISO3 format used by the
        // reverse geocoder.
        mCountryCode = Locale.getDefault().getISO3Country();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.search_results_fragment, container, false);

        setupPager(fragmentView);
        setupIndicators(fragmentView);

        // Focuses the search box as soon as the results view exists, so typing can start at once.
        mActionBarController.searchEditTextRequestFocus();

        addOnClickListenersToPagesLabels(fragmentView);
        return fragmentView;
    }

    private void setupIndicators(View fragmentView) {
        mAddressPageIndicator = fragmentView.findViewById(R.id.v_address_indicator);
        mPoiPageIndicator = fragmentView.findViewById(R.id.v_poi_indicator);
        // Both page indicators and both page labels start hidden.
        mAddressPageIndicator.setVisibility(View.GONE);
        mPoiPageIndicator.setVisibility(View.GONE);

        fragmentView.findViewById(R.id.tv_addresses_label).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.tv_pois_label).setVisibility(View.GONE);
    }

    private void setupPager(View fragmentView) {
        mPager = (ViewPager) fragmentView.findViewById(R.id.pager);
        mPager.setAdapter(buildAdapter());

        // Overrides the ADDRESS default, so picked results are routed by their runtime type in
        // processWithAll.
        setSearchMode(SearchMode.ALL);
    }

    @Override
    public void onResume() {
        super.onResume();

        mActionBarController.addOnSearchQueryChangeListener(this);

        // Re-arms the country lookup for the location events that follow this resume.
        mNeedsUpdateToCurrentCountry = true;
        mLocationProvider.start();
        mLocationProviderEventBus.register(this);
        mViewModel.bind(this);

        // Setting the request query to the response query first keeps the pair equal, because
        // showAllSearchResults copies the request query into the response query.
        if (mSearchResponseCache.isEmpty() == false) {
            mLastRequestQuery = mLastResponseQuery;
            showAllSearchResults(mSearchResponseCache);
        }
    }

    @Override
    public void onBound() {

    }

    @Override
    public void onPause() {
        super.onPause();

        mActionBarController.removeOnSearchQueryChangeListener(this);

        // Drops a pending debounced search so it cannot run while the view model is unbound.
        mHandler.removeCallbacks(mStartSearch);
        mLocationProviderEventBus.unregister(this);
        mLocationProvider.stop();
        mViewModel.unbind();
        // Keeps the cache only if it still matches the text in the box; otherwise onResume would
        // redraw results for a different query.
        if (!mCurrentQuery.equals(mLastResponseQuery)) {
            clearResultCache();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Hides the keyboard and releases and empties the search box, so the text does not outlive
        // this fragment.
        mActionBarController.hideKeyboard();
        mActionBarController.searchEditTextReleaseFocus();
        mActionBarController.clearSearchBoxText();
    }

    private void addOnClickListenersToPagesLabels(View fragmentView) {
    }

    private PagerAdapter buildAdapter() {
        return (new SimpleListAdapter(getActivity(), getChildFragmentManager()));
    }

    private void switchIndicators(int showType) {
        // 0 shows the address indicator; any other value shows the POI indicator.
        if (showType == 0) {
            mAddressPageIndicator.setVisibility(View.VISIBLE);
            mPoiPageIndicator.setVisibility(View.GONE);
        } else {
            mAddressPageIndicator.setVisibility(View.GONE);
            mPoiPageIndicator.setVisibility(View.VISIBLE);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void handleNewLocation(CombinedLocationProvider.LocationEvent event) {
        Optional<Location> newLocation = event.getLocation();
        // Absent locations are ignored; present ones always reach the view model, even when the
        // country lookup is skipped.
        if (newLocation.isPresent()) {
            Location location = newLocation.get();
            Coordinates coord = new Coordinates(location.getLatitude(), location.getLongitude());
            mViewModel.setCurrentLocation(location);

            // The lookup waits until both list fragments exist and uses only the first
            // reverse-geocode result. An empty result leaves the flag set, so the next location
            // event tries again.
            if (mNeedsUpdateToCurrentCountry && mSearchListAddresses != null && mSearchListPois != null) {
                ReverseGeocoder.reverseGeocode(coord, new ReverseGeocodeListener() {
                    @Override
                    public void handleReverseGeocode(Vector<ReverseGeocodeData> reverseGeocodeDatas, Object payload) {
                        if (!reverseGeocodeDatas.isEmpty()) {
                            ReverseGeocodeData data = reverseGeocodeDatas.get(0);
                            String countryISO3 = data.countryISO3;
                            mSearchListAddresses.setCurrentCountryCode(countryISO3);
                            mSearchListPois.setCurrentCountryCode(countryISO3);
                            mNeedsUpdateToCurrentCountry = false;
                        }
                    }

                    @Override
                    public void handleError(Object payload) {
                    }
                }, null);
            }
        }
    }

    @Override
    public void showAllSearchResults(SearchResponse searchResponse) {
        // Unified results, addresses and POIs together, all go to the address list; only the
        // response's address list is cached, which is what onResume redraws.
        stopAddressesSpinnerAnimation();
        showUnified(searchResponse, mSearchListAddresses, getResources(), mCountryCode);
        mSearchResponseCache.getMatches().setAddresses(searchResponse.getMatches().getAddresses());
        // Marks the cache as belonging to the query that produced this response.
        mLastResponseQuery = mLastRequestQuery;
    }

    @Override
    public void showAddressSearchResults(SearchResponse searchResponse) {
        stopAddressesSpinnerAnimation();
        showAddresses(searchResponse, mSearchListAddresses, getResources(), mCountryCode);
        // Overwrites only the address part of the cache; any cached POIs stay.
        mSearchResponseCache.getMatches().setAddresses(searchResponse.getMatches().getAddresses());
        mLastResponseQuery = mLastRequestQuery;
    }

    @Override
    public void showPOISearchResults(SearchResponse searchResponse) {
        stopPOISpinnerAnimation();
        showPois(searchResponse);
        // Overwrites only the POI part of the cache, leaving cached addresses as they are.
        mSearchResponseCache.getMatches().setPois(searchResponse.getMatches().getPois());
        mLastResponseQuery = mLastRequestQuery;
    }

    /**
     * Static, so any caller can render a response into a given list. Entries that are Poi
     * instances get a POI row with the category icon and name, others a plain address row; an
     * empty list shows the unified no-results text instead.
     */
    public static void showUnified(SearchResponse result, SearchListFragment searchListAddresses, Resources resources,
            String countryCode) {
        List<Address> addresses = result.getMatches().getAddresses();
        List<LocationListItem<Address>> addressesResult = new ArrayList<>();

        if (addresses.isEmpty()) {
            searchListAddresses.showNoResultsMessage(resources.getString(R.string.tt_mobile_no_unified_search_results));
        } else {
            searchListAddresses.showResultList();

            for (Address address : addresses) {
                LocationListItem<Address> listItem;

                if (address instanceof Poi) {
                    listItem = poiToListItem((Poi) address, resources, countryCode);
                } else {
                    listItem = addressToListItem(address, resources, countryCode);
                }

                addressesResult.add(listItem);
            }

            searchListAddresses.setDataInListView(addressesResult);
        }
    }

    /**
     * Like showUnified, but every entry is rendered as a plain address row, even a Poi.
     */
    public static void showAddresses(SearchResponse result, SearchListFragment searchListAddresses, Resources resources,
            String countryCode) {
        List<Address> addresses = result.getMatches().getAddresses();
        List<LocationListItem<Address>> addressesResult = new ArrayList<>();

        if (addresses.isEmpty()) {
            searchListAddresses.showNoResultsMessage(resources.getString(R.string.tt_mobile_no_search_results));
        } else {
            searchListAddresses.showResultList();

            for (Address address : addresses) {

                addressesResult.add(addressToListItem(address, resources, countryCode));
            }

            searchListAddresses.setDataInListView(addressesResult);
        }
    }

    /**
     * Fills the POI page, using the fragment's own resources and country code; an empty POI list
     * shows the no-POIs message.
     */
    private void showPois(SearchResponse result) {
        List<Poi> pois = result.getMatches().getPois();
        List<LocationListItem<Address>> poisResult = new ArrayList<>();

        if (pois.isEmpty()) {
            mSearchListPois.showNoResultsMessage(getString(R.string.tt_mobile_search_no_pois_found));
        } else {
            mSearchListPois.showResultList();

            for (Poi poi : pois) {
                poisResult.add(poiToListItem(poi, getResources(), mCountryCode));
            }

            mSearchListPois.setDataInListView(poisResult);
        }
    }

    private void stopAddressesSpinnerAnimation() {
        // Safe to call before the pager has created the list, in which case it does nothing.
        if (mSearchListAddresses != null) {
            mSearchListAddresses.setProgressBarVisibility(View.GONE);
        }
    }

    private void stopPOISpinnerAnimation() {
        if (mSearchListPois != null) {
            mSearchListPois.setProgressBarVisibility(View.GONE);
        }
    }

    private void setSearchMode(SearchResultsFragment.SearchMode searchMode) {
        mSearchMode = searchMode;
    }

    /**
     * Builds an address row: null primary text, the standard address as secondary text, and the
     * match distance formatted for the country, with the default flag icon.
     */
    private static LocationListItem<Address> addressToListItem(Address address, Resources resources,
            String countryCode) {
        String secondaryText = address.getStandardAddressForSearchResult();
        int distance = address.getMatchQuality().getDistanceInMeters();
        // The distance in meters from the match quality is converted into a locale-dependent
        // string using the given country code.
        String distanceForLocale = UnitFormatHelper.getDistanceForLocale(resources, distance, countryCode);
        return new LocationListItem<>(null, secondaryText, distanceForLocale, address,
                PoiCategoryType.Constants.DEFAULT_FLAG);
    }

    /**
     * Builds a POI row: the secondary text includes the POI name, and the icon comes from the POI
     * category's resource id.
     */
    public static LocationListItem<Address> poiToListItem(Poi poi, Resources resources, String countryCode) {
        String secondaryText = poi.getStandardAddressForSearchResultWithName(poi.getName());
        int distance = poi.getMatchQuality().getDistanceInMeters();
        String distanceForLocale = UnitFormatHelper.getDistanceForLocale(resources, distance, countryCode);
        return new LocationListItem<>(
                null,
                secondaryText,
                distanceForLocale,
                poi,
                poi.getCategory().getType().getResourceId());
    }

    @Override
    public void showErrorMessage() {
        // Only the POI spinner is hidden, using INVISIBLE, so its space in the layout is kept.
        showErrorDialog(R.string.tt_mobile_error2);
        mSearchListPois.setProgressBarVisibility(View.INVISIBLE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The clear button appears only while the box holds text.
        mActionBarController.showSearchBoxClearButton(s.length() > 0);
        mCurrentQuery = s.toString();
        // When isTestBuildType() is true the text is recorded but no search is started.
        if (!isTestBuildType()) {
            performSearch();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * A search is needed only if the address list exists, the text is non-empty and it differs
     * from the cached query. For example, after results for "park" arrived, running "park" again
     * returns false and sends no request.
     */
    private boolean isNewQueryNecessary(String query) {
        return mSearchListAddresses != null && !query.isEmpty() && !query.equals(this.mLastResponseQuery);
    }

    private void executeQuery(String query) {

        if (isNewQueryNecessary(query)) {
            // Clearing first means that, if the fragment pauses before the response, onPause and
            // onResume cannot redraw results for the previous query.
            clearResultCache();

            mLastRequestQuery = query;

            if (mSearchListAddresses != null && mSearchListPois != null) {
                // A single request of type All serves both pages; its response arrives through the
                // show callbacks.
                mViewModel.performSearch(query, SearchQueryBuilder.SearchType.All);

                // Old rows are cleared and both spinners shown until a response or error replaces
                // them.
                mSearchListAddresses.clear();
                mSearchListPois.clear();
                mSearchListPois.setProgressBarVisibility(View.VISIBLE);
                mSearchListAddresses.setProgressBarVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void selectedSearchResult(Address address) {
        Bundle bundle = new Bundle();
        // The search mode decides how the picked result is stored in the bundle, always under
        // "ADDRESS_KEY".
        switch (mSearchMode) {
            case ADDRESS:
                processWithAddresses(address, bundle);
                break;
            case POI:
                processWithPois(address, bundle);
                break;
            case ALL:
                processWithAll(address, bundle);
                break;
            default:
                break;
        }
        // Reached in every mode, including when processWithPois did not add the result to the
        // bundle.
        showSearchResultOnMap(bundle, address);
    }

    private void processWithAll(Address address, Bundle bundle) {
        // Routes by runtime type, so a Poi from the unified list is packed as a POI.
        if (address instanceof Poi) {
            processWithPois(address, bundle);
        } else {
            processWithAddresses(address, bundle);
        }
    }

    private static void processWithAddresses(Address address, Bundle bundle) {
        // Gives plain addresses the default map flag icon before they are serialized; POIs keep
        // their own.
        address.setIcon(R.drawable.ic_search_mapflag_default);
        bundle.putSerializable("ADDRESS_KEY", address);
    }

    private void processWithPois(Address poi, Bundle bundle) {

        // Only Poi instances are stored; any other Address logs an error and shows the no-results
        // message on the POI page.
        if (poi instanceof Poi) {
            Poi poiOnMap = (Poi) poi;
            bundle.putSerializable("ADDRESS_KEY", poiOnMap);

        } else {
            Log.e(TAG, "Wrong argument type expected Poi");
            mSearchListPois.setProgressBarVisibility(View.INVISIBLE);
            mSearchListPois.showNoResultsMessage(getString(R.string.tt_mobile_no_search_results));
        }
    }

    private void showSearchResultOnMap(Bundle bundle, Address address) {
        // Requires the fragment arguments to be set; a contact passed in them switches to the
        // contact flow.
        ContactBundle contact = (ContactBundle) getArguments().getParcelable("BUNDLE-CONTACT-KEY");

        if (contact != null) {
            // The contact is rebuilt with the picked address, and the raw address is added under
            // its own key for the contact result screen.
            bundle.putParcelable("BUNDLE-CONTACT-KEY", getContactBundleForSearch(contact, address));
            bundle.putSerializable("NKW-ADDRESS-BUNDLE-KEY", address);
            mActionBarController.showContactSearchResult(bundle);
        } else {
            ImportedLocationBundle importedLocationBundle =
                    (ImportedLocationBundle) getArguments().getParcelable("BUNDLE-IMPORTED-LOCATION-KEY");
            if (importedLocationBundle != null) {
                // An imported location from the arguments is passed along unchanged with the
                // picked result.
                bundle.putParcelable("BUNDLE-IMPORTED-LOCATION-KEY", importedLocationBundle);
            }
            mActionBarController.showSearchResult(bundle);
        }
        mActionBarController.hideKeyboard();
    }

    private static ContactBundle getContactBundleForSearch(ContactBundle contact, Address address) {
        // Keeps the contact's ids, name and thumbnail, and takes its address text, which includes
        // the contact name, and its coordinates from the center of the picked address's geometry.
        return new ContactBundle(contact.contactId, contact.addressId, contact.displayName.orNull(),
                contact.thumbnailUri.orNull(), address.getStandardAddressForSearchResultWithName(
                contact.displayName.orNull()
        ), address.getFormattedAddress(), address.getGeometry().getCenter().getLatitude(),
                address.getGeometry().getCenter().getLongitude()
        );
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean onActionBarBackPressed() {
        return false;
    }

    @Override
    protected void performSearch() {
        // Cancels the in-flight request first, so a response for older text cannot arrive after
        // newer text was typed; removing the pending runnable restarts the debounce.
        mViewModel.cancelCurrentRequest(SearchQueryBuilder.SearchType.All);

        mHandler.removeCallbacks(mStartSearch);

        // Blank or whitespace-only text empties the cache and both lists and stops both spinners
        // without any request.
        if (mCurrentQuery.trim().isEmpty()) {
            clearResultCache();

            stopAddressesSpinnerAnimation();
            stopPOISpinnerAnimation();
            if (mSearchListPois != null) {
                mSearchListPois.clear();
            }
            if (mSearchListAddresses != null) {
                mSearchListAddresses.clear();
            }
        } else { // Else make sure that user is not intending to search for empty space/s
            // or "+"
            if (FixForL2.fixForSpacesPluses(mCurrentQuery).isEmpty()) {
                // Text that FixForL2.fixForSpacesPluses reduces to nothing gets an immediate
                // no-results message on each existing list instead of a request.
                if (mSearchListAddresses != null) {
                    mSearchListAddresses.setProgressBarVisibility(View.INVISIBLE);
                    mSearchListAddresses.showNoResultsMessage(getString(R.string.tt_mobile_no_search_results));
                }
                if (mSearchListPois != null) {
                    mSearchListPois.setProgressBarVisibility(View.INVISIBLE);
                    mSearchListPois.showNoResultsMessage(getString(R.string.tt_mobile_search_no_pois_found));
                }
            } else {
                // For example, typing "ab" and then "abc" within 500 ms removes the "ab" post, so
                // only "abc" is searched, 500 ms after the last key.
                mHandler.postDelayed(mStartSearch, SEARCH_START_OFFSET);
            }
        }
    }

    private void clearResultCache() {
        // Emptying the response query marks the cache as invalid, so isNewQueryNecessary allows
        // any non-empty query again.
        mLastResponseQuery = "";
        mSearchResponseCache.clear();
    }

    /**
     * Scrolling either result list hides the keyboard, giving the list more room.
     */
    private class ResultsListScrollCallback implements ScrollCallback {

        @Override
        public void onScroll() {
            mActionBarController.hideKeyboard();
        }
    }

    /**
     * Creates the two result lists and keeps the fragment's list fields and callbacks pointing at
     * them.
     */
    public class SimpleListAdapter extends FragmentPagerAdapter {
        Context context = null;

        public SimpleListAdapter(Context context, FragmentManager mgr) {
            super(mgr);
            this.context = context;
        }

        @Override
        public int getCount() {
            // A fixed two pages, matching the two cases handled in getItem and instantiateItem.
            return (SEARCH_PAGE_AMOUNT);
        }

        @Override
        public Fragment getItem(int position) {
            SearchListFragment result;
            // Page 0 is the unified list; both pages report picks and scrolls back to this
            // fragment.
            if (position == 0) {
                mSearchListAddresses = SearchListFragment.newInstance(SearchListFragment.UNIFIED_TYPE);
                mSearchListAddresses.setSearchCallback(SearchResultsFragment.this);
                mSearchListAddresses.setScrollCallback(new ResultsListScrollCallback());
                result = mSearchListAddresses;
            } else if (position == 1) {
                mSearchListPois = SearchListFragment.newInstance(SearchListFragment.POI_TYPE);
                mSearchListPois.setSearchCallback(SearchResultsFragment.this);
                mSearchListPois.setScrollCallback(new ResultsListScrollCallback());
                result = mSearchListPois;
            } else {
                // Because getCount is 2, the pager asks only for positions 0 and 1.
                result = SearchListFragment.newInstance(position);
            }

            return (result);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter reuses a fragment already held by the FragmentManager without
            // calling getItem, for example after recreation. Rebinding here keeps the fields and
            // callbacks pointing at the live fragments.
            Object item = super.instantiateItem(container, position);
            if (position == 0 && item instanceof SearchListFragment) {
                mSearchListAddresses = (SearchListFragment) item;
                mSearchListAddresses.setSearchCallback(SearchResultsFragment.this);
                mSearchListAddresses.setScrollCallback(new ResultsListScrollCallback());
            } else if (position == 1 && item instanceof SearchListFragment) {
                mSearchListPois = (SearchListFragment) item;
                mSearchListPois.setSearchCallback(SearchResultsFragment.this);
                mSearchListPois.setScrollCallback(new ResultsListScrollCallback());
            }
            return item;
        }

        @Override
        public String getPageTitle(int position) {
            // Titles come from SearchListFragment by position and are resolved with the adapter's
            // context.
            return (context.getResources().getString(SearchListFragment.getTitle(position)));
        }
    }

}
