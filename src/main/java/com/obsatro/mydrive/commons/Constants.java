package com.obsatro.mydrive.commons;

/**
 * Class used for defining constants which are common for each component.
 */
public final class Constants {

    public static final String NOTIFICATION_AUTO_UPDATE_FAILED = "AutoUpdateFailed";

    /* Audit notification services start */
    public static final String NOTIFICATION_MAP_UPDATE = "MapUpdate";
    public static final String NOTIFICATION_FIND_MY_CAR = "FindMyCar";
    public static final String NOTIFICATION_PAIRING = "Pairing";
    /* Audit notification services end */


    public static final String KEY_ERROR_CODE = "error_code";
    public static final String KEY_INSTALLED_PACKAGE = "installed_package";

    /**
     * LKCP = Last Known Concise Position
     */
    public static final String LKCP_PREFS_NAME = "lkcp";
    /**
     * Keys inside the lkcp preference file; renaming either one leaves a stored position
     * unreadable.
     */
    public static final String LKCP_LATITUDE = "latitude";
    public static final String LKCP_LONGITUDE = "longitude";


    /**
     * Preference file name and keys; changing their text leaves existing stored values behind
     * under the old name.
     */
    public static final String SHARED_PREF = "SharedPrefMyDrive";
    public static final String SHARED_PREF_NEW_SESSION = "NewSession";
    public static final String STARTED_FROM_NOTIFICATION = "StartFromNotification";

    public static final String ROUTE_TYPE_PREFERENCES_KEY = "RouteType";
    public static final String ROUTE_TYPE_KEY = "Type";


}
