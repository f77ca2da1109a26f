/*
 * Base for list entries that keeps the hosting activity and its support fragment manager, both
 * fixed at construction for subclasses to use.
 */
package com.obsatro.mydrive.tomtomservices.gui.loginassociation.ttservices;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

public abstract class TTServicesAbstractListItem implements TTServicesListItem {

    protected final FragmentActivity mActivity;
    protected final FragmentManager mFragmentManager;

    protected TTServicesAbstractListItem(FragmentActivity activity) {
        this.mActivity = activity;
        this.mFragmentManager = activity.getSupportFragmentManager();
    }

}
