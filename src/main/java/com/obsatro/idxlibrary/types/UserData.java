/*
 * Base for user-data records; stores the type as its enum ordinal and maps it back through
 * values().
 */
package com.obsatro.idxlibrary.types;

abstract public class UserData {

    protected final int mUserDataType;

    protected UserData(UserDataType type) {
        mUserDataType = type.ordinal();
    }

    public UserDataType getUserDataType() {
        return UserDataType.values()[mUserDataType];
    }
}
