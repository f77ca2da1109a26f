/*
 * User-data record of type ACTIVE_ROUTE that holds a destination and a timestamp string in final
 * fields; either field may be null.
 */
package com.obsatro.idxlibrary.types;

public class ActiveRoute extends UserData {

    private final Coordinates mDestination;

    private final String mTimestamp;

    public ActiveRoute(Coordinates destination,
                       String timestamp) {
        super(UserDataType.ACTIVE_ROUTE);
        mDestination = destination;
        mTimestamp = timestamp;
    }

    public Coordinates getDestination() {
        return mDestination;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ActiveRoute[");
        if (mDestination == null) {
            sb.append("null,");
        } else {
            sb.append("route: ");
            sb.append("{");
            sb.append("destination: ").append(mDestination);
            sb.append("}");
        }

        // With a non-null destination and no timestamp, the result is ActiveRoute[route:
        // {destination: ...}].
        if (mTimestamp != null) {
            sb.append(", timestamp: ").append(mTimestamp);
        } else if (mDestination == null) {
            // When both fields are null the text so far ends in "null,"; removing that last comma
            // gives "ActiveRoute[null]".
            sb.replace(sb.lastIndexOf(","), sb.lastIndexOf(",") + 1, "");
        }
        sb.append("]");
        return sb.toString();
    }
}
