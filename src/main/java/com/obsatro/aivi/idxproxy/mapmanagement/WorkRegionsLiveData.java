/*
 * Supplies FavoriteRegionsLiveData with the work favorite, read from the favorites manager of the
 * NavCloudHelper instance for the application context, and names it "Work".
 */
package com.obsatro.aivi.idxproxy.mapmanagement;

import android.arch.lifecycle.LiveData;
import android.content.Context;

import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.mydrive.ttcloud.navcloud.data.FavoriteWrapper;

class WorkRegionsLiveData extends FavoriteRegionsLiveData {

    WorkRegionsLiveData(final Context applicationContext){
        super(applicationContext);
    }

    @Override
    LiveData<FavoriteWrapper> getFavorite() {
        return NavCloudHelper.getInstance(mAppContext).getCloudSynchronizationManager().getFavoritesManager().getWork();
    }

    @Override
    String getFavoriteName() {
        return "Work";
    }
}
