/*
 * Integer constants for notification IDs, notification actions and pending intent request codes.
 * All twelve values are distinct, so none collides with another, and ID_APP_LINK is written in
 * hex.
 */
package com.obsatro.commons.notification;

public interface NotificationConstant {

    public static final int ID_FIRST_LAST_MILE = 67;
    public static final int ID_PAIR_VERIFICATION = 68;
    public static final int ID_MAP_UPDATE = 69;
    public static final int ID_AUTO_UPDATE_FAILED = 70;
    public static final int ID_APP_LINK = 0x42;

    public static final int ACTION_PAIR_VERIFICATION_ACCEPT = 794;
    public static final int ACTION_PAIR_VERIFICATION_DENY = 795;
    public static final int ACTION_PAIR_VERIFICATION_CONTENT = 796;
    public static final int ACTION_PAIR_VERIFICATION_WAITING = 797;

    public static final int PENDING_INTENT_LAST_MILE = 778;
    public static final int PENDING_INTENT_MAP_UPDATE = 810;
    public static final int PENDING_INTENT_APP_LINK = 666;
}
