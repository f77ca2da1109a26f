/*
 * Value that pairs a timestamp string with Coordinates. It has the same shape as
 * LastKnownCarPosition but is not a UserData subclass, and its equals treats a null field as
 * matching only null.
 */
package com.obsatro.idxlibrary.types;

public class TimestampCoordinates {

    private final String mTimeStamp;

    private final Coordinates mCoordinates;

    /**
     * The timeStampKey argument becomes the timestamp field.
     */
    public TimestampCoordinates(String timeStampKey,
                                Coordinates coordinates) {
        mTimeStamp = timeStampKey;
        mCoordinates = coordinates;
    }

    public String getTimeStamp() {
        return mTimeStamp;
    }

    public Coordinates getCoordinates() {
        return mCoordinates;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TimestampCoordinates that = (TimestampCoordinates) o;

        return (mTimeStamp != null ? mTimeStamp
                .equals(that.mTimeStamp) : that.mTimeStamp == null)
                && (mCoordinates != null ? mCoordinates
                .equals(that.mCoordinates) : that.mCoordinates == null);
    }

    @Override
    public int hashCode() {
        // The hash is 31 times the timestamp hash plus the coordinates hash, using 0 for each null
        // field.
        int result = mTimeStamp != null ? mTimeStamp.hashCode() : 0;
        result = 31 * result + (mCoordinates != null ? mCoordinates.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("TimestampCoordinates[");
        // Prints the timestamp as the key and the coordinates as the value.
        sb.append("key: ").append(mTimeStamp);
        sb.append(", value: ").append(mCoordinates);
        sb.append("]");
        return sb.toString();
    }
}
