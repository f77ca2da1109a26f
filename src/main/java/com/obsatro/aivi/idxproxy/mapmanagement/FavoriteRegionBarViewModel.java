/*
 * Turns the shared home/work favorite-update state into two values for the information bar: a
 * string resource id for the question it asks and a flag for whether it is shown. Both LiveData
 * are mapped from the same source, so they change together. Pressing the bar hands a new
 * FavoriteRegionFragment to the view, which decides how to show it.
 */
package com.obsatro.aivi.idxproxy.mapmanagement;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Transformations;
import android.support.annotation.NonNull;

import com.obsatro.aivi.idxproxy.R;
import com.obsatro.aivi.idxproxy.mapmanagement.gui.FavoriteRegionContract;
import com.obsatro.aivi.idxproxy.mapmanagement.gui.FavoriteRegionFragment;

public class FavoriteRegionBarViewModel extends AndroidViewModel implements FavoriteRegionContract.Bar.UserActions {

    private final LiveData<Integer> mBarQuestion;
    private final LiveData<Boolean> mShouldDisplayInformationBar;

    public FavoriteRegionBarViewModel(@NonNull Application application) {
        super(application);
        final LiveData<HomeWorkRegionsMediatorLiveData.AvailableFavorite> updatesAvailableFor = HomeWorkRegionsMediatorLiveData.get(getApplication().getApplicationContext()).getUpdatesAvailableFor();
        // Each favorite case picks its own question text; NONE falls to default and yields 0. The
        // bar is hidden in that case, so this id is not meant to be shown.
        mBarQuestion = Transformations.map(updatesAvailableFor, it -> {
            switch (it) {
                case HOME:
                    return R.string.tt_favorite_mapupdate_home;
                case WIDER_HOME:
                    return R.string.tt_favorite_mapupdate_wider_home;
                case WORK:
                    return R.string.tt_favorite_mapupdate_work;
                case WIDER_WORK:
                    return R.string.tt_favorite_mapupdate_wider_work;
                case BOTH:
                    return R.string.tt_favorite_mapupdate_home_and_work;
                default:
                    return 0;
            }
        });

        // Only NONE hides the bar; every other favorite case, including the WIDER ones, shows it.
        mShouldDisplayInformationBar = Transformations.map(updatesAvailableFor, it -> {
            switch (it) {
                case NONE:
                    return false;
                default:
                    return true;
            }
        });
    }

    @Override
    public void pressBar(@NonNull FavoriteRegionContract.Bar.ViewActions view) {
        // A new fragment is created on every press, so no fragment state carries over between
        // presses.
        final FavoriteRegionFragment favoriteRegionFragment = new FavoriteRegionFragment();
        view.showFavoriteRegionMapUpdateFragment(favoriteRegionFragment);
    }

    public LiveData<Integer> getBarQuestion() {
        return mBarQuestion;
    }

    public LiveData<Boolean> getShouldDisplayInformationBar() {
        return mShouldDisplayInformationBar;
    }
}
