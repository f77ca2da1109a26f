/*
 * Lazily builds one shared InAppPurchasePersistentDataImpl. getReader and getWriter return that
 * same object, typed as the read-only interface or as the writable class.
 */
package com.obsatro.mydrive.tomtomservices.datamodel.persistence;

import android.content.Context;

public class InAppPurchasePesistentDataGetter {
    private static InAppPurchasePersistentDataImpl mData;

    public static InAppPurchasePersistentData getReader(final Context context) {
        return createAndGetData(context);
    }

    public static InAppPurchasePersistentDataImpl getWriter(final Context context) {
        return createAndGetData(context);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; only the first call's
     * context is used.
     */
    private static synchronized InAppPurchasePersistentDataImpl createAndGetData(final Context context) {
        if (mData == null) {
            mData = new InAppPurchasePersistentDataImpl(context);
        }
        return mData;
    }
}
