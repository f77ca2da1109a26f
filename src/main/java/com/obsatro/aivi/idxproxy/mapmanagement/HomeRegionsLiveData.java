/*
 * Points the radius search at the Home favorite from the NavCloud favorites manager, labelled
 * "Home" in the search logs.
 */
package com.obsatro.aivi.idxproxy.mapmanagement;

import android.arch.lifecycle.LiveData;
import android.content.Context;

import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.mydrive.ttcloud.navcloud.data.FavoriteWrapper;

class HomeRegionsLiveData extends FavoriteRegionsLiveData {

    HomeRegionsLiveData(Context context) {
        super(context);
    }

    @Override LiveData<FavoriteWrapper> getFavorite() {
        // Fetched from the NavCloud singleton on each call.
        return NavCloudHelper.getInstance(mAppContext).getCloudSynchronizationManager().getFavoritesManager().getHome();
    }

    @Override String getFavoriteName() {
        return "Home";
    }
}
