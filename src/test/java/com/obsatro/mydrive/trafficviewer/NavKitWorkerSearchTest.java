/*
 * Runs SearchResultsViewModel and DefaultCenterLocation against a NavKitWorkerStandIn started for
 * each test, inside the Volley-based application from ManagersTest. Answers arrive through
 * callbacks into mAnswers, either as a response object or as the string "error". await turns the
 * main looper until something arrives or ten seconds pass. search then takes the first answer off
 * the list, so each query consumes one answer and throws if none came. Stopping the server
 * mid-test turns the next search into an error answer.
 */
package com.obsatro.mydrive.trafficviewer;

import android.location.Location;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.managers.ManagersTest;
import com.obsatro.mydrive.trafficviewer.gui.DefaultCenterLocation;
import com.obsatro.mydrive.ttcloud.navkitworker.GeocodeNavKitWorkerHelper;
import com.obsatro.mydrive.ttcloud.navkitworker.SearchQueryBuilder;
import com.obsatro.mydrive.ttcloud.navkitworker.model.geocode.GeoResponseWrapper;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Address;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Poi;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.PoiCategoryType;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.SearchResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standin.navkitworker.NavKitWorkerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The search as the search results screen runs it, and the splash's default map centre, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ManagersTest.VolleyApplication.class)
public class NavKitWorkerSearchTest {

    private NavKitWorkerStandIn mStandIn;
    private final List<Object> mAnswers = new ArrayList<>();
    /**
     * Every result callback records its response the same way, so the tests do not check which
     * callback was called. An error becomes the string "error".
     */
    private final SearchResultsViewModel.Callback mCallback = new SearchResultsViewModel.Callback() {
        @Override
        public void onBound() {
        }

        @Override
        public void showAllSearchResults(final SearchResponse response) {
            mAnswers.add(response);
        }

        @Override
        public void showAddressSearchResults(final SearchResponse response) {
            mAnswers.add(response);
        }

        @Override
        public void showPOISearchResults(final SearchResponse response) {
            mAnswers.add(response);
        }

        @Override
        public void showErrorMessage() {
            mAnswers.add("error");
        }
    };

    @Before
    public void setUp() throws Exception {
        mStandIn = NavKitWorkerStandIn.start(NavKitWorkerStandIn.PROXY_PORT);
    }

    @After
    public void tearDown() throws Exception {
        mStandIn.stop();
    }

    @Test
    public void searchPlacesAndAddresses() throws Exception {
        final SearchResultsViewModel viewModel = new SearchResultsViewModel(RuntimeEnvironment.getApplication());
        viewModel.bind(mCallback);
        // The distance checked below is measured relative to this point. The latitude gap alone,
        // 52.3791 minus 52.37631, is about 0.0028 degrees, or roughly 310 m, which falls inside
        // the asserted 250 to 450 m range.
        final Location damrak = new Location("gps");
        damrak.setLatitude(52.37631);
        damrak.setLongitude(4.89752);
        viewModel.setCurrentLocation(damrak);

        List<Address> found = search(viewModel, "amsterdam cent").getMatches().getAddresses();
        // The first address of an All search is cast to Poi, so a POI is expected to rank first.
        final Poi station = (Poi) found.get(0);
        assertEquals("Amsterdam Centraal", station.getName());
        assertEquals(PoiCategoryType.RailwayStation, station.getCategory().getType());
        assertEquals(52.3791, station.getGeometry().getCenter().getLatitude(), 1e-4);
        final int distance = station.getMatchQuality().getDistanceInMeters();
        assertTrue("distance " + distance, distance > 250 && distance < 450);

        found = search(viewModel, "damrak 1").getMatches().getAddresses();
        assertEquals(1, found.size());
        assertEquals("Damrak 1, 1012 LG Amsterdam", found.get(0).getFormattedAddress());
        assertEquals("NLD", found.get(0).getCountryCode());

        // A query with no matches still arrives as a SearchResponse, empty and with zero total
        // matches, not as an error.
        final SearchResponse nothing = search(viewModel, "xyzzy plugh");
        assertTrue(nothing.isEmpty());
        assertEquals(0, nothing.getMatches().getTotalMatches());

        mStandIn.stop();
        // With the server stopped, the request fails and showErrorMessage adds "error".
        // performSearch and await are called directly because search would cast that answer to
        // SearchResponse.
        viewModel.performSearch("rijks", SearchQueryBuilder.SearchType.All);
        await();
        assertEquals("error", mAnswers.remove(0));
    }

    @Test
    public void defaultMapCentreIsTheCountrysCentre() {
        final Locale locale = Locale.getDefault();
        try {
            // The default locale picks the country whose centre is fetched. It is restored in
            // finally so other tests keep their locale.
            Locale.setDefault(new Locale("nl", "NL"));
            DefaultCenterLocation.INSTANCE.initCenterLocation(RuntimeEnvironment.getApplication(), "geocode-key");
            final long end = System.currentTimeMillis() + 10000;
            // Compares by identity: the loop ends as soon as getCenterLocation returns any object
            // other than DEFAULT_CENTRE_LOCATION, or after ten seconds.
            while (DefaultCenterLocation.INSTANCE.getCenterLocation() == DefaultCenterLocation.DEFAULT_CENTRE_LOCATION
                    && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.yield();
            }
            assertEquals(new Coordinates(52.2129, 5.2794), DefaultCenterLocation.INSTANCE.getCenterLocation());
        } finally {
            Locale.setDefault(locale);
        }

        // a country the service knows no centre of: no result, the map keeps its default centre
        new GeocodeNavKitWorkerHelper(RuntimeEnvironment.getApplication(), "geocode-key").fetchDefaultCenterLocation(
                new Response.Listener<GeoResponseWrapper>() {
                    @Override
                    public void onResponse(final GeoResponseWrapper response) {
                        mAnswers.add(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        mAnswers.add("error");
                    }
                }, "ata");
        await();
        // This answer comes through the success listener but reports isNotValid. Had the error
        // listener fired instead, the first entry would be "error" and this cast would throw.
        assertTrue(((GeoResponseWrapper) mAnswers.get(0)).isNotValid());
    }

    private SearchResponse search(final SearchResultsViewModel viewModel, final String query) {
        viewModel.performSearch(query, SearchQueryBuilder.SearchType.All);
        await();
        return (SearchResponse) mAnswers.remove(0);
    }

    private void await() {
        // Turns the main looper so Volley can deliver its responses there, yielding between turns.
        // After ten seconds it returns even with no answer, leaving the caller to fail on an empty
        // list.
        final long end = System.currentTimeMillis() + 10000;
        while (mAnswers.isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
    }
}
