/*
 * Order matters: UserData stores ordinals, so LAST_KNOWN_CAR_POSITION is 0 and ACTIVE_ROUTE is 1.
 */
package com.obsatro.idxlibrary.types;

public enum UserDataType {
    LAST_KNOWN_CAR_POSITION,
    ACTIVE_ROUTE
}
