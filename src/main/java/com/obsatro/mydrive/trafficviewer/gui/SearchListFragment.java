/*
 * Shows one page of search results: a list of addresses fed by the owner, a message shown when a
 * search finds nothing, and a spinning progress image. The page is created with newInstance(type),
 * and the type only picks the list's accessibility content description. After the view exists, the
 * owner fills the list with setDataInListView, resets it with clear, swaps to a message with
 * showNoResultsMessage and toggles progress with setProgressBarVisibility. The page reports back
 * through SearchCallback when a row is tapped and through ScrollCallback when the user starts
 * dragging the list. Every view field is assigned in onCreateView, so these methods must not be
 * called before it has run.
 */
package com.obsatro.mydrive.trafficviewer.gui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.obsatro.mydrive.commons.components.list.LocationListItem;
import com.obsatro.mydrive.trafficviewer.R;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Address;

import java.util.List;
import java.util.Locale;

/**
 * Fragment used to represent a single page in the search View Pager
 */
public class SearchListFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String ARG_SEARCH_LIST_TYPE = "arg-search-list-type";

    /**
     * Index of the no-results text inside the ViewSwitcher; the list is at LIST_VIEW_INDEX, and
     * setDisplayedChild flips between the two.
     */
    private static final int TEXT_VIEW_INDEX = 1;

    private ListView mList;
    private TextView mTextViewNoSearchResults;
    private ViewSwitcher mViewSwitcher;
    private ImageView mProgressBar;
    private Animation mProgressBarAnimation;
    private Animation mListSlideAnimation;

    private static final int LIST_VIEW_INDEX = 0;

    /**
     * These values also match the pager positions in getTitle: 0 is addresses, 1 is POIs, 2 is
     * unified.
     */
    public static final int ADDRESS_TYPE = 0;
    public static final int POI_TYPE = 1;
    public static final int UNIFIED_TYPE = 2;

    public static final String CONTENT_DESCRIPTION_ADDRESS = "Addresses search list";
    public static final String CONTENT_DESCRIPTION_POI = "POI's search list";
    public static final String CONTECT_DESCRIPTION_UNIFIED = "Unified POI and Address search list";


    private ScrollCallback mScrollCallback;

    private SearchCallback mSearchCallback;

    private CountryCodeAwareAddressListAdapter mSearchResultsAdapter;

    /**
     * Returns a new instance of this fragment for the given list type (POI/Address/Unified).
     */
    public static SearchListFragment newInstance(final int type) {
        final SearchListFragment frag = new SearchListFragment();

        final Bundle args = new Bundle();
        args.putInt(ARG_SEARCH_LIST_TYPE, type);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View result = inflater.inflate(R.layout.search_resuts_list_fragment, container, false);

        // get ListView object from xml
        mList = (ListView) result.findViewById(R.id.lv_search_results);

        // getArguments() is only set when the fragment was built through newInstance. Any type
        // other than POI_TYPE or ADDRESS_TYPE, for example 2 or 7, gets the unified description.
        int type = getArguments().getInt(ARG_SEARCH_LIST_TYPE);

        if (type == POI_TYPE) {
            mList.setContentDescription(CONTENT_DESCRIPTION_POI);
        }
        else
        if (type == ADDRESS_TYPE)
        {
            mList.setContentDescription(CONTENT_DESCRIPTION_ADDRESS);
        }
        else
        {
            mList.setContentDescription(CONTECT_DESCRIPTION_UNIFIED);
        }

        mViewSwitcher = (ViewSwitcher) result.findViewById(R.id.vs_search_results);

        mProgressBar = (ImageView) result.findViewById(R.id.iv_search_in_progress);

        // Both animations are loaded once for each view creation and reused every time progress is
        // toggled.
        mProgressBarAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);

        mListSlideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_bottom);

        mTextViewNoSearchResults = (TextView) result.findViewById(R.id.tv_no_search_results);

        // Prepare array adapter.
        mSearchResultsAdapter = new CountryCodeAwareAddressListAdapter(
                getActivity(),
                R.layout.list_control_search_result);

        mList.setAdapter(mSearchResultsAdapter);

        mList.setOnItemClickListener(this);

        mList.setOnScrollListener(mOnScrollListener);

        return result;
    }

    /**
     * Items are appended to whatever the adapter already holds, so call clear() first to replace
     * earlier results rather than add to them.
     */
    public void setDataInListView(List<LocationListItem<Address>> listItems) {

        for (LocationListItem<Address> item : listItems) {
            mSearchResultsAdapter.add(item);
        }
    }

    public void setSearchCallback(SearchCallback searchCallback) {
        mSearchCallback = searchCallback;
    }

    public void setScrollCallback(ScrollCallback scrollCallback) {
        mScrollCallback =  scrollCallback;
    }

    /**
     * Switching back to the list hides any no-results message left over from the previous search.
     */
    public void clear() {
        mSearchResultsAdapter.clear();
        mSearchResultsAdapter.notifyDataSetChanged();

        mViewSwitcher.setDisplayedChild(LIST_VIEW_INDEX);
    }

    public void showNoResultsMessage(String messageToShow) {
        mTextViewNoSearchResults.setText(messageToShow);
        mViewSwitcher.setDisplayedChild(TEXT_VIEW_INDEX);
    }

    public void showResultList() {
        mViewSwitcher.setDisplayedChild(LIST_VIEW_INDEX);
    }

    /**
     * Any value other than VISIBLE, such as GONE, stops the spinner and slides the list in from
     * the bottom, so hiding progress also reveals the results.
     */
    public void setProgressBarVisibility(final int visibility) {
        mProgressBar.setVisibility(visibility);

        if (ImageView.VISIBLE == visibility) {
            mProgressBar.startAnimation(mProgressBarAnimation);
        } else {
            mProgressBar.clearAnimation();
            mList.startAnimation(mListSlideAnimation);
        }
    }

    /**
     * Maps a pager position to its title string resource, for example 1 to the POI title. Any
     * position outside 0 to 2 throws, and Locale.UK keeps the message's number format the same on
     * every device.
     */
    public static int getTitle(int position) {
        int res;
        switch (position) {
            case 0:
                res = R.string.tt_mobile_search_addresses;
                break;
            case 1:
                res = R.string.tt_mobile_search_pois;
                break;
            case 2:
                res = R.string.tt_mobile_search_unified;
                break;
            default:
                throw new IllegalArgumentException(String.format(Locale.UK,
                        "Wrong title index number in View Pager %d",position));
        }
        return res;
    }

    private final AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            // Only the start of a finger drag counts, not a fling or settling to idle. A missing
            // scroll callback is simply skipped, and after notifying, focus is moved onto the
            // list.
            if ((null != mScrollCallback) && (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState)) {
                mScrollCallback.onScroll();

                mList.requestFocus();
            }
        }

        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Expects setSearchCallback to have been called before any row can be tapped. The position
        // indexes the adapter directly because no header rows are added to this list.
        mSearchCallback.selectedSearchResult(mSearchResultsAdapter.getItem(position).getRepresentedObject());
    }

    /**
     * Forwards the ISO3 country code to the adapter, which only exists after onCreateView.
     */
    public void setCurrentCountryCode(String countryISO3) {
        mSearchResultsAdapter.setCurrentCountryCode(countryISO3);
    }
}
