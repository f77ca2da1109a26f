/*
 * Wraps one NavCloud favorite, or an LKCP place built only from coordinates, address and name, for
 * display and lookup. Coordinates are rounded so that wrappers for the same spot yield equal keys.
 * A missing address is taken first from the address JSON stored in the location, then from a
 * static reverse-geocode cache shared by all instances. requestGeocodeAddress registers a listener
 * and, if still needed, starts a reverse geocode whose first usable result fills the cache and the
 * address before the listener is called.
 */
package com.obsatro.mydrive.ttcloud.navcloud.data;

import android.content.res.Resources;

import com.google.common.base.Preconditions;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocodeData;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocodeListener;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocoder;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.tomtomservices.R;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Address;
import com.obsatro.navcloud.client.domain.Favorite;
import com.obsatro.navcloud.client.domain.Location;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public class FavoriteWrapper implements ReverseGeocodeListener, Serializable {
    public static final String TAG = "FavoriteWrapper";

    /**
     * Shared by every instance and keyed by rounded coordinates; filled only in
     * handleReverseGeocode, read by the Favorite constructor, emptied by clearGeocodeCache.
     */
    private static final HashMap<Coordinates, ReverseGeocodeData> sCachedGeocodeData = new HashMap<>();

    public static final String BUNDLE_KEY = "FAVORITE_KEY";

    private final Favorite mFavorite;

    private final Coordinates mCoordinates;


    private String mAddress;
    private String mName;

    public String getAddress() {
        return mAddress;
    }

    private OnAddressReceivedListener mOnAddressReceivedListener;

    public FavoriteWrapper(final Favorite favorite) {
        mFavorite = favorite;

        // The E6 integer divided by 1E6 gives degrees, e.g. 52370216 becomes 52.370216, and
        // flooring to 5 places gives 52.37021; floor goes toward negative infinity, so -4.8951239
        // becomes -4.89513.
        BigDecimal lat = BigDecimal.valueOf(mFavorite.getLocation().getLatitudeE6() / 1E6);
        BigDecimal lon = BigDecimal.valueOf(mFavorite.getLocation().getLongitudeE6() / 1E6);
        // The coordinates are rounded to 5 decimal places so that location coordinates
        // can be compared within this data class
        mCoordinates = new Coordinates(
                lat.setScale(5, BigDecimal.ROUND_FLOOR).doubleValue(),
                lon.setScale(5, BigDecimal.ROUND_FLOOR).doubleValue());

        // A null result falls back to the geocode cache; if that has no entry either, mAddress
        // stays null until requestGeocodeAddress fills it.
        mAddress = FavoriteAddress.parseAddressFromJson(favorite.getLocation().getAddress());
        if (mAddress == null) {
            setupAddressFields();
        }
    }

    // LKCP
    public FavoriteWrapper(Coordinates coordinates, String address, String name) {
        // LKCP entries have no backing Favorite, so all three values must be given and none may be
        // null.
        Preconditions.checkNotNull(coordinates);
        Preconditions.checkNotNull(address);
        Preconditions.checkNotNull(name);

        mCoordinates = coordinates;
        mAddress = address;
        mName = name;

        mFavorite = null;
    }

    public Favorite getFavorite() {
        return mFavorite;
    }

    public Coordinates getCoordinates() {
        return mCoordinates;
    }

    public boolean hasAddress() {
        return mAddress != null;
    }

    /**
     * For LKCP the degrees are scaled back to E6 and truncated by the int cast, e.g. 52.37021
     * gives 52370210.
     */
    public Location getLocation() {
        return mFavorite != null
                ? mFavorite.getLocation()
                : new Location((int) (mCoordinates.getLat() * 1E6), (int) (mCoordinates.getLon() * 1E6), mAddress);
    }

    public String getName() {
        return mFavorite != null ? mFavorite.getName() : mName;
    }

    public String getLocalizedName(Resources resources) {
        if (mFavorite == null) {
            return mName;
        } else {
            if (mFavorite.isHome()) {
                return resources.getString(R.string.tt_favorite_home);
            } else if (mFavorite.isWork()) {
                return resources.getString(R.string.tt_favorite_work);
            } else {
                return mFavorite.getName();
            }
        }
    }


    /**
     * Needs a backing Favorite; keeps its id, name and location but stamps both creation and
     * last-modified with the current time.
     */
    public FavoritesManager.FavoriteBuilder getStateBuilder() {
        long currentTime = new Date().getTime();
        return new FavoritesManager.FavoriteBuilder(
                mFavorite.getId(),
                mFavorite.getName(),
                currentTime,
                currentTime,
                mFavorite.getLocation());
    }

    /**
     * When the address is already known the listener is called at once, on the caller's thread,
     * before this method returns.
     */
    public void requestGeocodeAddress(OnAddressReceivedListener onAddressReceivedListener) {
        this.mOnAddressReceivedListener = onAddressReceivedListener;

        if (mAddress == null) {
            reverseGeocode();
        } else {
            onAddressDataReceived();
        }
    }

    protected void reverseGeocode() {
        // This instance is the listener and no user data is passed, so the result arrives in
        // handleReverseGeocode.
        ReverseGeocoder.reverseGeocode(mCoordinates, this, null);
    }

    @Override
    public void handleReverseGeocode(final Vector<ReverseGeocodeData> reverseGeocodeDatas,
                                     final Object userData) {
        // On an empty result nothing is stored and the listener is not called.
        if (reverseGeocodeDatas.isEmpty()) {
            return;
        }
        ReverseGeocodeData reverseGeocodeData = reverseGeocodeDatas.get(0);
        // Only the first entry is used, and only when it has both a formatted address and a
        // street; otherwise the listener is not called.
        if (reverseGeocodeData.formattedAddress != null && reverseGeocodeData.street != null) {
            // Caching under the rounded coordinates lets later wrappers for the same spot get the
            // address in their constructor without geocoding.
            sCachedGeocodeData.put(mCoordinates,
                    reverseGeocodeData);
            setupAddressFields(reverseGeocodeData);
            onAddressDataReceived();
        }
    }

    /**
     * Errors are ignored, so the listener never hears about a failed lookup.
     */
    @Override
    public void handleError(final Object userData) {
    }

    private void onAddressDataReceived() {
        if (mOnAddressReceivedListener != null) {
            mOnAddressReceivedListener.onAddressDataReceived();
        }
    }

    private void setupAddressFields(final ReverseGeocodeData reverseGeocodeData) {
        if (reverseGeocodeData != null) {
            mAddress = Address.getAddressWithoutDuplicates(reverseGeocodeData.formattedAddress);
        }
    }

    private void setupAddressFields() {
        // A cache miss passes null on, which leaves mAddress unchanged.
        final ReverseGeocodeData reverseGeocodeData = sCachedGeocodeData.get(mCoordinates);
        setupAddressFields(reverseGeocodeData);
    }

    public boolean isHome() {
        return mFavorite != null ? mFavorite.isHome() : false;
    }

    public boolean isWork() {
        return mFavorite != null ? mFavorite.isWork() : false;
    }

    public boolean isLKCP() {
        return mFavorite == null;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FavoriteWrapper that = (FavoriteWrapper) o;

        // if both values should be null we are equal otherwise we check if they are equal...
        return ((mFavorite == null && that.mFavorite == null)
                || (mFavorite != null && mFavorite.equals(that.mFavorite)));
    }

    static void clearGeocodeCache() {
        sCachedGeocodeData.clear();
    }

    @Override
    public int hashCode() {
        // With a backing Favorite the hash matches the Favorite's hash, consistent with equals.
        int hashCode = mFavorite != null ? mFavorite.hashCode() : mAddress.hashCode() + mCoordinates.hashCode();

        return hashCode;
    }

    public interface OnAddressReceivedListener {
        void onAddressDataReceived();
    }
}
