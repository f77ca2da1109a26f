/*
 * Runs text searches for a bound view and hands the results back through its Callback.
 * performSearch cancels any earlier work and stores the query, then posts one or two runnables
 * onto a Handler, chosen by search type. Each runnable asks SearchNavKitWorkerHelper for a request
 * and keeps it in one of two slots: mCurrentRequest for All, Address and PointAddress searches, or
 * mPOIRequest for POI searches. The view model listens for both success and errors. It routes each
 * response by the response's own search type, and only while the matching slot is still set, so
 * results of cleared requests are dropped. An optional static idling listener is incremented when
 * a runnable issues a request and decremented when a slot is cleared by cancellation, response or
 * error.
 */
package com.obsatro.mydrive.trafficviewer;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obsatro.commons.IdlingResourceListener;
import com.obsatro.mydrive.commons.models.ViewModel;
import com.obsatro.mydrive.ttcloud.navkitworker.FixForL2;
import com.obsatro.mydrive.ttcloud.navkitworker.SearchNavKitWorkerHelper;
import com.obsatro.mydrive.ttcloud.navkitworker.SearchQueryBuilder;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.SearchResponse;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

@Log(tag = "SearchResultsViewModel")
public class SearchResultsViewModel
        extends ViewModel<SearchResultsViewModel.Callback>
        implements Response.Listener<SearchResponse>, Response.ErrorListener {

    /**
     * Static, so one listener is shared by every instance. It stays null until
     * registersIdleResourceListener is called, and every increment and decrement is skipped while
     * it is null.
     */
    protected static IdlingResourceListener sIdlingResourceListener;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the view model, so
     * every posted search runs on that thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * The runnables are created once, so removeCallbacks can find and drop a pending post of the
     * same instance.
     */
    private final AllSearchRunnable mAllSearchRunnable = new AllSearchRunnable();
    private final AddressSearchRunnable mAddressSearchRunnable = new AddressSearchRunnable();
    private final PointAddressSearchRunnable mPointAddressSearchRunnable
            = new PointAddressSearchRunnable();
    private final POISearchRunnable mPOISearchRunnable = new POISearchRunnable();
    private Callback mCallback;
    private Context mContext;
    private Location mUserLocation;
    /**
     * Starts empty so that a runnable posted before any query returns at once.
     */
    private String mSearchQuery = "";
    /**
     * Holds the outstanding All, Address or PointAddress request. Null means nothing is pending,
     * and the response and error handlers act only while it is set.
     */
    private Request<SearchResponse> mCurrentRequest;
    /**
     * A separate slot, so a POI search can be in flight alongside an address-type search, as the
     * PointAddressAndPoi case does.
     */
    private Request<SearchResponse> mPOIRequest;
    private SearchNavKitWorkerHelper mSearchNavKitWorkerHelper;

    public SearchResultsViewModel(Context context) {
        mContext = context;
        mSearchNavKitWorkerHelper = new SearchNavKitWorkerHelper(mContext);
    }

    public static void registersIdleResourceListener(IdlingResourceListener idlingResourceListener) {
        sIdlingResourceListener = idlingResourceListener;
    }

    @Override
    protected void onBind(Callback callback) {
        mCallback = callback;
        mCallback.onBound();
    }

    @Override
    protected void onUnbind() {
        cancelCurrentRequest(SearchQueryBuilder.SearchType.All);
    }

    /**
     * Read when a runnable runs, not when it is posted. When it is null, the runnables use the
     * helper overload that takes no location.
     */
    public void setCurrentLocation(Location location) {
        mUserLocation = location;
    }

    /**
     * Cancels before storing the new query, so a pending runnable cannot send the old text. For
     * example, PointAddressAndPoi falls to the catch-all branch of cancelCurrentRequest and clears
     * both slots. It then posts two runnables, which fill mCurrentRequest and mPOIRequest. Any
     * type not listed posts the address and POI runnables.
     */
    public void performSearch(String query, SearchQueryBuilder.SearchType searchType) {
        cancelCurrentRequest(searchType);
        mSearchQuery = query;
        switch (searchType) {
            case Address:
                mHandler.post(mAddressSearchRunnable);
                break;
            case PointAddress:
                mHandler.post(mPointAddressSearchRunnable);
                break;
            case Poi:
                mHandler.post(mPOISearchRunnable);
                break;
            case PointAddressAndPoi:
                mHandler.post(mPointAddressSearchRunnable);
                mHandler.post(mPOISearchRunnable);
                break;
            case All:
                mHandler.post(mAllSearchRunnable);
                break;
            default:
                mHandler.post(mAddressSearchRunnable);
                mHandler.post(mPOISearchRunnable);
                break;
        }
    }

    /**
     * Address clears only the address-type slot and Poi only the POI slot. Every other type,
     * including All, PointAddress and PointAddressAndPoi, clears both. So a Poi search leaves a
     * running address search untouched.
     */
    public void cancelCurrentRequest(SearchQueryBuilder.SearchType searchType) {
        synchronized (this) {
            if (SearchQueryBuilder.SearchType.Address == searchType) {
                cancelAddressesRequest();
            } else if (SearchQueryBuilder.SearchType.Poi == searchType) {
                cancelPOIRequest();
            } else {
                cancelAddressesRequest();
                cancelPOIRequest();
            }
        }
    }

    private void cancelAddressesRequest() {
        // Removes all three runnables that write mCurrentRequest, so none can start after the
        // cancel.
        mHandler.removeCallbacks(mAddressSearchRunnable);
        mHandler.removeCallbacks(mAllSearchRunnable);
        mHandler.removeCallbacks(mPointAddressSearchRunnable);
        // The decrement happens only when a request was outstanding, which balances the increment
        // made by the runnable that issued it.
        if (mCurrentRequest != null) {
            mCurrentRequest.cancel();
            mCurrentRequest = null;
            if (sIdlingResourceListener != null) {
                sIdlingResourceListener.decrement();
            }
        }
    }

    private void cancelPOIRequest() {
        // Drops a pending POI post first, then cancels any request already in flight. The counter
        // is decremented only if a request existed.
        mHandler.removeCallbacks(mPOISearchRunnable);
        if (mPOIRequest != null) {
            mPOIRequest.cancel();
            mPOIRequest = null;
            if (sIdlingResourceListener != null) {
                sIdlingResourceListener.decrement();
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Logger.e(error.toString());
        Logger.d("Error: " + error + ">>" + error.getCause() + ">>" + error.getMessage());

        // Volley leaves networkResponse null when the failure happened before any HTTP response
        // arrived. The body is decoded with the platform default charset.
        if (error.networkResponse != null) {
            Logger.d("Network response: >>" + error.networkResponse.statusCode
                    + ">>" + new String(error.networkResponse.data)
                    + ">>" + error.networkResponse.headers.toString());
        }

        // Only the address-type slot is checked here. Clearing it means a later error or response
        // for the same request is ignored, and the error message is shown once.
        synchronized (this) {
            if (mCurrentRequest != null) {
                mCurrentRequest = null;
                mCallback.showErrorMessage();
                if (sIdlingResourceListener != null) {
                    sIdlingResourceListener.decrement();
                }
            }
        }
    }

    @Override
    public void onResponse(SearchResponse response) {
        synchronized (this) {
            if (SearchQueryBuilder.SearchType.Address == response.getSearchType()) {
                showAddresses(response);
            } else if (SearchQueryBuilder.SearchType.Poi == response.getSearchType()) {
                showPOIs(response);
            } else if (SearchQueryBuilder.SearchType.All == response.getSearchType()) {
                showAll(response);
            } else {
                showAddresses(response);
                showPOIs(response);
            }
        }
    }

    private void showAll(SearchResponse response) {
        // A null slot means the request was cancelled or already answered, so the response is
        // discarded and the counter is left alone.
        if (mCurrentRequest != null) {
            mCurrentRequest = null;
            mCallback.showAllSearchResults(response);
            if (sIdlingResourceListener != null) {
                sIdlingResourceListener.decrement();
            }
        }
    }

    private void showAddresses(SearchResponse response) {
        // Clears the slot before calling back, so a second response for the same slot cannot be
        // delivered again.
        if (mCurrentRequest != null) {
            mCurrentRequest = null;
            mCallback.showAddressSearchResults(response);
            if (sIdlingResourceListener != null) {
                sIdlingResourceListener.decrement();
            }
        }
    }

    private void showPOIs(SearchResponse response) {
        // Checks only mPOIRequest, so POI results arrive regardless of the address-type slot's
        // state.
        if (mPOIRequest != null) {
            mPOIRequest = null;
            mCallback.showPOISearchResults(response);
            if (sIdlingResourceListener != null) {
                sIdlingResourceListener.decrement();
            }
        }
    }

    /**
     * Implemented by the bound view. Each method is invoked from the view model's response or
     * error handling once the matching slot has been cleared.
     */
    public interface Callback extends ViewModel.Callback {

        void showAllSearchResults(SearchResponse response);

        void showAddressSearchResults(SearchResponse response);

        void showPOISearchResults(SearchResponse response);

        void showErrorMessage();
    }

    private class AllSearchRunnable implements Runnable {
        @Override
        public void run() {
            // Returning before the increment keeps the idling count balanced when nothing is sent,
            // either because the view is unbound or the query is empty.
            if (!(isBound() && !mSearchQuery.isEmpty())) {
                return;
            }
            synchronized (this) {
                // Incrementing the idlingResourceListener by 1 to keep track of this query.
                if (sIdlingResourceListener != null) {
                    sIdlingResourceListener.increment();
                }
                // With a known location the helper gets it as an extra argument. Otherwise the
                // location-free overload is used, with the same listeners and type.
                if (mUserLocation != null) {
                    mCurrentRequest = mSearchNavKitWorkerHelper.fetchSearchResults(
                            FixForL2.fixForSpacesPluses(mSearchQuery),
                            mUserLocation,
                            SearchResultsViewModel.this,
                            SearchResultsViewModel.this,
                            SearchQueryBuilder.SearchType.All);
                } else {
                    mCurrentRequest = mSearchNavKitWorkerHelper.fetchSearchResults(
                            FixForL2.fixForSpacesPluses(mSearchQuery),
                            SearchResultsViewModel.this,
                            SearchResultsViewModel.this,
                            SearchQueryBuilder.SearchType.All);
                }
            }
        }
    }

    private class AddressSearchRunnable implements Runnable {
        @Override
        public void run() {
            // Same guard as the All search: no request and no increment unless bound with a
            // non-empty query.
            if (!(isBound() && !mSearchQuery.isEmpty())) {
                return;
            }
            synchronized (this) {
                // Incrementing the idlingResourceListener by 1 to keep track of this query.
                if (sIdlingResourceListener != null) {
                    sIdlingResourceListener.increment();
                }
                // Overwrites mCurrentRequest, which the preceding cancelAddressesRequest in
                // performSearch had already cleared.
                if (mUserLocation != null) {
                    mCurrentRequest = mSearchNavKitWorkerHelper.fetchSearchResults(
                            FixForL2.fixForSpacesPluses(mSearchQuery),
                            mUserLocation,
                            SearchResultsViewModel.this,
                            SearchResultsViewModel.this,
                            SearchQueryBuilder.SearchType.Address);
                } else {
                    mCurrentRequest = mSearchNavKitWorkerHelper.fetchSearchResults(
                            FixForL2.fixForSpacesPluses(mSearchQuery),
                            SearchResultsViewModel.this,
                            SearchResultsViewModel.this,
                            SearchQueryBuilder.SearchType.Address);
                }
            }
        }
    }

    private class PointAddressSearchRunnable implements Runnable {
        @Override
        public void run() {
            // Shares mCurrentRequest with the Address and All searches, so only one of these three
            // can be outstanding at a time.
            if (!(isBound() && !mSearchQuery.isEmpty())) {
                return;
            }
            synchronized (this) {
                // Incrementing the idlingResourceListener by 1 to keep track of this query.
                if (sIdlingResourceListener != null) {
                    sIdlingResourceListener.increment();
                }
                if (mUserLocation != null) {
                    mCurrentRequest = mSearchNavKitWorkerHelper.fetchSearchResults(
                            FixForL2.fixForSpacesPluses(mSearchQuery),
                            mUserLocation,
                            SearchResultsViewModel.this,
                            SearchResultsViewModel.this,
                            SearchQueryBuilder.SearchType.PointAddress);
                } else {
                    mCurrentRequest = mSearchNavKitWorkerHelper.fetchSearchResults(
                            FixForL2.fixForSpacesPluses(mSearchQuery),
                            SearchResultsViewModel.this,
                            SearchResultsViewModel.this,
                            SearchQueryBuilder.SearchType.PointAddress);
                }
            }
        }
    }

    private class POISearchRunnable implements Runnable {
        @Override
        public void run() {
            // TextUtils.isEmpty also treats a null query as empty. The other runnables call
            // isEmpty on the string directly.
            if (!(isBound() && !TextUtils.isEmpty(mSearchQuery))) {
                return;
            }
            synchronized (this) {
                // Incrementing the idlingResourceListener by 1 to keep track of this query.
                if (sIdlingResourceListener != null) {
                    sIdlingResourceListener.increment();
                }
                // Unlike the other three runnables, this sends mSearchQuery without
                // FixForL2.fixForSpacesPluses. It stores the request in mPOIRequest, which
                // showPOIs and cancelPOIRequest check.
                if (mUserLocation != null) {
                    mPOIRequest = mSearchNavKitWorkerHelper.fetchSearchResults(
                            mSearchQuery,
                            mUserLocation,
                            SearchResultsViewModel.this,
                            SearchResultsViewModel.this,
                            SearchQueryBuilder.SearchType.Poi);
                } else {
                    mPOIRequest = mSearchNavKitWorkerHelper.fetchSearchResults(
                            mSearchQuery,
                            SearchResultsViewModel.this,
                            SearchResultsViewModel.this,
                            SearchQueryBuilder.SearchType.Poi);
                }
            }
        }
    }
}
