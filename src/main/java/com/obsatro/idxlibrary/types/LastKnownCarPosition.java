/*
 * User-data record of type LAST_KNOWN_CAR_POSITION that pairs a timestamp string with Coordinates;
 * equals and hashCode cover both fields and accept nulls.
 */
package com.obsatro.idxlibrary.types;

public class LastKnownCarPosition extends UserData {

    private final String mTimeStamp;

    private final Coordinates mCoordinates;

    public LastKnownCarPosition(String timeStamp,
                                Coordinates coordinates) {
        super(UserDataType.LAST_KNOWN_CAR_POSITION);
        mTimeStamp = timeStamp;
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
        // Because this compares getClass instead of using instanceof, an instance never equals an
        // object of a subclass.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LastKnownCarPosition that = (LastKnownCarPosition) o;

        return (mTimeStamp != null ? mTimeStamp
                .equals(that.mTimeStamp) : that.mTimeStamp == null)
                && (mCoordinates != null ? mCoordinates
                .equals(that.mCoordinates) : that.mCoordinates == null);
    }

    @Override
    public int hashCode() {
        // A null field hashes as 0, so when both fields are null the result is 31 * 0 + 0 = 0;
        // equal objects hash alike because Coordinates.equals and Coordinates.hashCode agree.
        int result = mTimeStamp != null ? mTimeStamp.hashCode() : 0;
        result = 31 * result + (mCoordinates != null ? mCoordinates.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("LastKnownCarPosition[");
        sb.append("timestamp: ").append(mTimeStamp);
        sb.append(", coordinates: ").append(mCoordinates);
        sb.append("]");
        return sb.toString();
    }
}
