/*
 * Holds a last known car position as coordinates cut to five decimal places, together with an
 * address and a name, with value equality over all three. Only the constructor cuts the
 * coordinates; setCoordinates stores them exactly as given. createEmpty builds an instance with
 * null coordinates, and hasEmptyCoordinates treats both null and (0, 0) as empty.
 */
package com.obsatro.commons.lastknowncarposition;

import android.content.res.Resources;

import com.obsatro.lbs.sdk.util.Coordinates;

import java.math.BigDecimal;

import nl.sylevia.commons.R;

/**
 * Wrapper for storing the information about the last known car position.
 */
@SuppressWarnings("PMD.LongVariable")
public class LastKnownCarPositionWrapper {

    /**
     * Scale passed to BigDecimal.setScale, so coordinates keep five digits after the decimal
     * point.
     */
    private static final int COORDINATES_DECIMAL_PLACES = 5;

    /** Address and position of last known car position. */
    private String mAddress;
    private String mName;
    private Coordinates mCoordinates;

    /**
     * mName starts as an empty string, not null, and only setName changes it; mAddress ends up as
     * pAddress, which may be null.
     */
    public LastKnownCarPositionWrapper(final Coordinates pCoordinates, final String pAddress) {
        mAddress = new String();
        mName = new String();

        Coordinates coordinates = null;
        if (pCoordinates != null) {
            // BigDecimal.valueOf goes through Double.toString, so the cut works on the printed
            // decimal digits and not on the binary value.
            final BigDecimal latitude = BigDecimal.valueOf(pCoordinates.getLat());
            final BigDecimal longitude = BigDecimal.valueOf(pCoordinates.getLon());

            // ROUND_FLOOR rounds toward negative infinity rather than toward zero, so latitude
            // 52.3456789 becomes 52.34567 while longitude -4.1234567 becomes -4.12346.
            coordinates = new Coordinates(latitude.setScale(COORDINATES_DECIMAL_PLACES,
                    BigDecimal.ROUND_FLOOR).doubleValue(), longitude.setScale(COORDINATES_DECIMAL_PLACES,
                    BigDecimal.ROUND_FLOOR).doubleValue());
        }

        mCoordinates = coordinates;
        mAddress = pAddress;
    }

    public Coordinates getCoordinates() {
        return mCoordinates;
    }

    /**
     * Only a point where both values are exactly zero counts as empty; (0, 5.1) does not.
     */
    public boolean hasEmptyCoordinates() {
        return (mCoordinates == null) || (mCoordinates.getLat() == 0 && mCoordinates.getLon() == 0);
    }

    public String getAddress() {
        return mAddress;
    }

    /**
     * Unlike the constructor, this keeps every decimal, so an equals check against a constructed
     * instance can fail on the extra digits.
     */
    public void setCoordinates(final Coordinates pCoordinates) {
        mCoordinates = pCoordinates;
    }

    public void setAddress(final String pAddress) {
        mAddress = pAddress;
    }

    public String getName() {
        return mName;
    }

    /**
     * Ignores mName and always returns the string resource.
     */
    public String getLocalizedName(final Resources pResources) {
        return pResources.getString(R.string.tt_favorite_mycar);
    }

    public void setName(final String pName) {
        mName = pName;
    }

    @Override
    public String toString() {
        return "Position: " + mCoordinates + "; Address:" + mAddress;
    }

    public static LastKnownCarPositionWrapper createEmpty() {
        return new LastKnownCarPositionWrapper(null, "");
    }

    /**
     * Compares coordinates, address and name in turn with null-safe checks; the getClass test
     * means an instance never equals a subclass instance.
     */
    @Override
    public boolean equals(final Object pO) {
        if (this == pO) {
            return true;
        }
        if (pO == null || getClass() != pO.getClass()) {
            return false;
        }

        final LastKnownCarPositionWrapper that = (LastKnownCarPositionWrapper) pO;

        if (mCoordinates != null ? !mCoordinates.equals(that.mCoordinates) : that.mCoordinates != null) {
            return false;
        }
        if (mAddress != null ? !mAddress.equals(that.mAddress) : that.mAddress != null) {
            return false;
        }
        return mName != null ? mName.equals(that.mName) : that.mName == null;

    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals, each null counting as 0, with the usual
        // multiplier of 31.
        int result = mCoordinates != null ? mCoordinates.hashCode() : 0;
        result = 31 * result + (mAddress != null ? mAddress.hashCode() : 0);
        result = 31 * result + (mName != null ? mName.hashCode() : 0);
        return result;
    }
}
