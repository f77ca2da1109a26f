/*
 * Immutable value made of a latitude, a longitude and an address, with equals and hashCode over
 * all three fields. The address is never null, because both constructors store "" in its place.
 */
package com.obsatro.idxlibrary.types;

@SuppressWarnings({"CanBeFinal", "unused"})
public class Coordinates {
    private final double mLatitude;

    private final double mLongitude;

    private final String mAddress;

    /**
     * Create empty coordinates.
     */
    public Coordinates() {
        mLatitude = 0.0;
        mLongitude = 0.0;
        mAddress = "";
    }

    public Coordinates(double latitude, double longitude, String address) {
        mLatitude = latitude;
        mLongitude = longitude;

        if (address != null) {
            mAddress = address;
        } else {
            mAddress = "";
        }
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getAddress() {
        return mAddress;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Coordinates that = (Coordinates) o;
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0. This
        // matches the doubleToLongBits values that hashCode uses, so objects that are equal also
        // hash alike.
        return that.mAddress.equals(mAddress)
                && Double.compare(that.mLatitude, mLatitude) == 0
                && Double.compare(that.mLongitude, mLongitude) == 0;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Each double is folded to an int by XOR-ing the high and low 32 bits of its
        // doubleToLongBits value.
        temp = Double.doubleToLongBits(mLatitude);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mLongitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        // The int string hash is widened to long with sign extension, so a negative hash h
        // contributes ~h and a non-negative h contributes h itself; for example, h = -1
        // contributes 0.
        temp = mAddress.hashCode();
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Coordinates[");
        sb.append("latitude: ").append(mLatitude);
        sb.append(", longitude: ").append(mLongitude);
        sb.append(", address: ").append(mAddress);
        sb.append("]");
        return sb.toString();
    }
}
