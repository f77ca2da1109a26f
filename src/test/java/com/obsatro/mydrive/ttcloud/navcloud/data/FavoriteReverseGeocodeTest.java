/*
 * Tests that a favourite gets its address through requestGeocodeAddress, answered by a MapsStandIn
 * server started fresh for each test. setUp points the SDK base URL at that server, sets a
 * reverse-geocoding key, clears the FavoriteWrapper geocode cache and only then builds the
 * FavoritesManager on a new EventBus. Each test records what it hears in mHeard: the completion
 * callback adds "address", and the observed wrapper adds what ReverseGeocoder answered. waitFor
 * then idles the Robolectric main looper until enough entries arrive.
 */
package com.obsatro.mydrive.ttcloud.navcloud.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obsatro.lbs.sdk.geolocation.ReverseGeocodeData;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.SDKContext;
import com.obsatro.navcloud.client.domain.Favorite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import de.greenrobot.event.EventBus;
import standin.maps.MapsStandIn;

/**
 * Reverse-geocoded addresses: a favourite added without an address gets it through ReverseGeocoder,
 * against the maps stand-in; a favourite far from any address, and an unreachable service, leave it without.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteReverseGeocodeTest {

    /**
     * DAM is expected to resolve to a street address and NORTH_SEA to none, as the tests below
     * assert.
     */
    private static final Coordinates DAM = new Coordinates(52.37316, 4.89065);
    private static final Coordinates NORTH_SEA = new Coordinates(53.5, 3.0);

    private MapsStandIn mStandIn;
    private FavoritesManager mFavorites;
    private final List<String> mHeard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The base URL is read back from the started server instead of being fixed, so the port it
        // was given is the one the SDK uses.
        mStandIn = MapsStandIn.start(0);
        // SDK requests are directed at the server through this system property; tearDown clears it
        // so later tests do not inherit it.
        System.setProperty(SDKContext.BASE_URL_PROPERTY, mStandIn.getBaseUrl());
        SDKContext.setReverseGeocodingKey("geocoding-key");
        // The cache is cleared for each test so no earlier test's address can answer this one.
        FavoriteWrapper.clearGeocodeCache();
        mFavorites = new FavoritesManager(RuntimeEnvironment.getApplication());
        mFavorites.registerToNavCloud(new EventBus());
    }

    @After
    public void tearDown() {
        System.clearProperty(SDKContext.BASE_URL_PROPERTY);
        mStandIn.stop();
    }

    @Test
    public void favouriteGetsTheAddressNearIt() {
        final FavoriteWrapper favourite =
                mFavorites.addFavorite(CloudSynchronizationManager.FavoriteType.REGULAR, DAM, null, "Palace");
        // No address exists before the request, because null was passed when the favourite was
        // added.
        assertNull(favourite.getAddress());
        favourite.requestGeocodeAddress(() -> mHeard.add("address"));
        waitFor(1);
        assertEquals("address", mHeard.get(0));
        assertEquals("Dam 1<br>1012 JS Amsterdam", favourite.getAddress());
        // The request path carries latitude then longitude exactly as in DAM.
        assertTrue(mStandIn.getRequests().contains("/search/2/reverseGeocode/52.37316,4.89065.json"));
    }

    @Test
    public void favouriteFarFromAnyAddressStaysWithout() {
        final FavoriteWrapper favourite = observed(mFavorites.addFavorite(
                CloudSynchronizationManager.FavoriteType.REGULAR, NORTH_SEA, null, "Buoy").getFavorite());
        favourite.requestGeocodeAddress(() -> mHeard.add("address"));
        waitFor(1);
        // Only one entry was heard: handleReverseGeocode got zero results, and the completion
        // callback was not run.
        assertEquals("found 0", mHeard.get(0));
        assertEquals(1, mHeard.size());
        assertNull(favourite.getAddress());
    }

    @Test
    public void unreachableServiceLeavesTheAddressUnknown() {
        // Stopping the server before the request makes the lookup fail, which reaches handleError
        // rather than handleReverseGeocode.
        mStandIn.stop();
        final FavoriteWrapper favourite = observed(mFavorites.addFavorite(
                CloudSynchronizationManager.FavoriteType.REGULAR, DAM, null, "Palace").getFavorite());
        favourite.requestGeocodeAddress(() -> mHeard.add("address"));
        waitFor(1);
        assertEquals("error", mHeard.get(0));
        assertNull(favourite.getAddress());
    }

    /** the favourite, telling what ReverseGeocoder answered it */
    private FavoriteWrapper observed(final Favorite favorite) {
        // Each override records the answer first, then calls super so the wrapper's own handling
        // still runs.
        return new FavoriteWrapper(favorite) {
            @Override
            public void handleReverseGeocode(final Vector<ReverseGeocodeData> found, final Object payload) {
                mHeard.add("found " + found.size());
                super.handleReverseGeocode(found, payload);
            }

            @Override
            public void handleError(final Object payload) {
                mHeard.add("error");
                super.handleError(payload);
            }
        };
    }

    /**
     * Polls for up to 10 s and throws AssertionError("timed out") after that. Each pass idles the
     * main looper so callbacks posted to it run, then sleeps 20 ms to give the request time to
     * finish.
     */
    private void waitFor(final int heard) {
        final long end = System.currentTimeMillis() + 10000;
        while (mHeard.size() < heard) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
