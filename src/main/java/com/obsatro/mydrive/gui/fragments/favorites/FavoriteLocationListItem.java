/*
 * Builds the list rows for saved places, including the set-home and set-work placeholders, and
 * orders them. favoriteToListItem turns a FavoriteWrapper into a row with an icon, a distance from
 * the user and either its standardized address or its coordinates. When only coordinates are
 * known, the row registers for a geocode callback, and onAddressDataReceived later swaps in the
 * address text. The comparator picks its collation locale from the static mResources.
 */
package com.obsatro.mydrive.gui.fragments.favorites;

import android.content.res.Resources;
import android.location.Location;
import android.support.annotation.DrawableRes;

import com.obsatro.commons.map.MapUtils;
import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.UnitFormatHelper;
import com.obsatro.mydrive.commons.components.list.LocationListItem;
import com.obsatro.mydrive.ttcloud.navcloud.data.FavoriteWrapper;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Address;

import java.text.Collator;
import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.Locale;

class FavoriteLocationListItem extends LocationListItem<FavoriteWrapper>
        implements FavoriteWrapper.OnAddressReceivedListener {

    /**
     * Static, so it holds the Resources passed to the most recently constructed item; the
     * comparator reads it, so an item must have been created first.
     */
    private static Resources mResources;

    private FavoriteLocationListItem(String primaryText, String topText, String bottomText,
            FavoriteWrapper item, @DrawableRes int imageResId, Resources resources) {
        super(primaryText, topText, bottomText, item, imageResId);
        mResources = resources;
    }

    private FavoriteLocationListItem(Type type, Resources resources) {
        super(type, resources);
        mResources = resources;
    }

    static FavoriteLocationListItem favoriteToListItem(
            FavoriteWrapper aFavorite, Location aUserLocation, Resources aResources) {
        // Stored coordinates are integers scaled by a million; for example 52370216 becomes
        // 52.370216 degrees.
        double latitude = aFavorite.getLocation().getLatitudeE6() / 1e6;
        double longitude = aFavorite.getLocation().getLongitudeE6() / 1e6;
        String distanceString = getDistanceString(aResources, latitude, longitude, aUserLocation);
        int listImageResId = getIconResId(aFavorite);

        FavoriteLocationListItem item;
        if (!aFavorite.hasAddress()) {
            // Always five decimals, so 52.370216 prints as 52.37022, followed by the north or east
            // suffix string.
            DecimalFormat numberFormat = new DecimalFormat("#.00000");
            StringBuilder latLonString = new StringBuilder();
            latLonString.append(numberFormat.format(latitude)).append(
                    aResources.getString(R.string.tt_trafficviever_popup_degree_north));
            latLonString.append(", ");
            latLonString.append(numberFormat.format(longitude)).append(
                    aResources.getString(R.string.tt_trafficviever_popup_degree_east));
            item = new FavoriteLocationListItem(aFavorite.getLocalizedName(aResources),
                    latLonString.toString(), distanceString, aFavorite, listImageResId, aResources);
            // The request is made only after the item exists, because the item itself is the
            // listener that receives the address.
            aFavorite.requestGeocodeAddress(item);
        } else {
            String htmlItemText = determineFavoriteItemString(
                    aFavorite, aResources);
            item = new FavoriteLocationListItem(null, htmlItemText, distanceString, aFavorite,
                    listImageResId, aResources);
        }
        return item;
    }

    static FavoriteLocationListItem addHomeListItem(Resources aResources) {
        return new FavoriteLocationListItem(Type.ADD_HOME, aResources);
    }

    static FavoriteLocationListItem addWorkListItem(Resources aResources) {
        return new FavoriteLocationListItem(Type.ADD_WORK, aResources);
    }

    private static String determineFavoriteItemString(FavoriteWrapper aFavoriteWrapper,
            Resources aResources) {
        // Name and address are joined with a comma and passed through Address.getStandardAddress;
        // the same string is rebuilt after a geocode arrives.
        return Address.getStandardAddress(
                aFavoriteWrapper.getLocalizedName(aResources) + "," + aFavoriteWrapper.getAddress());
    }

    static int getIconResId(FavoriteWrapper aFavorite) {
        // The checks run in order, so a favorite flagged both home and work gets the home icon,
        // and LKCP gets the car icon only if neither flag is set.
        if (aFavorite.isHome()) {
            return R.drawable.ic_list_home;
        } else if (aFavorite.isWork()) {
            return R.drawable.ic_list_work;
        } else if (aFavorite.isLKCP()) {
            return R.drawable.ic_list_car;
        } else {
            return R.drawable.ic_list_fav;
        }
    }

    @Override
    public void onAddressDataReceived() {
        FavoriteWrapper fav = getRepresentedObject();
        String htmlText = determineFavoriteItemString(fav, mResources);
        // Rebuilds the name-and-address string that an item with a known address starts with, and
        // sets it as this item's text at index 1.
        setText(this, 1, htmlText);
    }

    static String getDistanceString(Resources aResources,
            double aToLatitude, double aToLongitude, Location aUserLocation) {
        // Without a known user location, the distance text is empty rather than a number.
        if (aUserLocation == null) {
            return "";
        }
        // The distance is truncated to an int, then formatted for the country of the default
        // locale.
        int distance = (int) MapUtils.getDistance(aToLatitude, aToLongitude,
                aUserLocation.getLatitude(), aUserLocation.getLongitude());
        return UnitFormatHelper.getDistanceForLocale(aResources, distance,
                Locale.getDefault().getISO3Country());
    }

    /**
     * FavoriteLocationListItemComparator is used for sorting FavoriteLocationListItem.
     * List should be ordered in following way:
     * 1) Home
     * 2) Work
     * 3) Alphabetical order
     */
    static class FavoriteLocationListItemComparator
            implements Comparator<LocationListItem<FavoriteWrapper>> {
        private static final int LHS_LESS = -1;
        private static final int RHS_LESS = 1;

        @Override
        public int compare(
                LocationListItem<FavoriteWrapper> lhs, LocationListItem<FavoriteWrapper> rhs) {

            // The checks go lhs-home, rhs-home, lhs-work, rhs-work, then name, so home rows lead,
            // then work rows, then the rest by collated name; for example, Home vs Bank gives -1
            // and Bank vs Work gives 1.
            int result = LHS_LESS;

            if (isHome(lhs)) {
                result = LHS_LESS;
            } else if (isHome(rhs)) {
                result = RHS_LESS;
            } else if (isWork(lhs)) {
                result = LHS_LESS;
            } else if (isWork(rhs)) {
                result = RHS_LESS;
            } else {
                // sorted by name using the collator of the current locale
                String lhsFavoriteName = lhs.getRepresentedObject().getName();
                String rhsFavoriteName = rhs.getRepresentedObject().getName();
                Collator collator = Collator.getInstance(mResources.getConfiguration().locale);
                result = collator.compare(lhsFavoriteName, rhsFavoriteName);
            }

            return result;
        }

        public boolean isHome(LocationListItem<FavoriteWrapper> aItem) {
            // An ADD_HOME placeholder counts as home even though it has no favorite; otherwise the
            // favorite must exist and be flagged home.
            if (!aItem.isTypeOf(Type.ADD_HOME)) {
                FavoriteWrapper favouriteWrapper = aItem.getRepresentedObject();
                if ((favouriteWrapper == null) || !favouriteWrapper.isHome()) {
                    return false;
                }
            }

            return true;
        }

        public boolean isWork(LocationListItem<FavoriteWrapper> aItem) {
            if (!aItem.isTypeOf(Type.ADD_WORK)) {
                FavoriteWrapper favouriteWrapper = aItem.getRepresentedObject();
                if ((favouriteWrapper == null) || !favouriteWrapper.isWork()) {
                    return false;
                }
            }

            return true;
        }
    }
}
