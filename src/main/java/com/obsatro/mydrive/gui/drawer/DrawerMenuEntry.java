/*
 * Holds one drawer menu item: an action string from the ACTION_ constants, an icon resource, a
 * title, an optional fragment class and a mutable badge count that DrawerAdapterBase reads when it
 * binds a row.
 */
package com.obsatro.mydrive.gui.drawer;

import android.support.v4.app.Fragment;

public class DrawerMenuEntry {
    public static final String ACTION_OPEN_URL = "ACTION_OPEN_URL";
    public static final String ACTION_HIDE_DRAWER = "ACTION_HIDE_DRAWER";
    public static final String ACTION_REPLACE_FRAGMENT = "ACTION_REPLACE_FRAGMENT";
    public static final String ACTION_SHOW_ROUTE_PLANNER = "ACTION_SHOW_ROUTE_PLANNER";


    public final String mAction;
    public final int mThumbnailResource;
    public final String mTitle;
    public final Class<? extends Fragment> mFragmentClass;
    /**
     * This is the only mutable field. It starts at 0, which hides the badge, and can be changed
     * after construction.
     */
    public int mBadgeItemCount = 0;

    public DrawerMenuEntry(String action, int thumbnailResource, String title, Class<? extends Fragment> fragmentClass) {
        this.mAction = action;
        this.mThumbnailResource = thumbnailResource;
        mTitle = title;
        mFragmentClass = fragmentClass;
    }

    /**
     * For entries that do not replace a fragment; mFragmentClass is null.
     */
    public DrawerMenuEntry(String action, int thumbnailResource, String title) {
        this(action, thumbnailResource, title, null);
    }

    /**
     * Returns the title, which is what ArrayAdapter shows when no custom row view is used.
     */
    @Override
    public String toString() {
        return mTitle;
    }
}
