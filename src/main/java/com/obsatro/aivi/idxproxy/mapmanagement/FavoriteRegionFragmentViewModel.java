/*
 * Supplies the favorite-region screen with its offered packages and explanation text, and installs
 * the packages the user chooses. The constructor subscribes with observeForever to the shared
 * mediator (the package set) and to an explanation mapping; onCleared removes both observers.
 * Pressing download on a not-installed package queues it and binds IdxService. Once connected,
 * every queued package is passed to the binder's updateMap, the service is unbound and true is
 * posted to mUpdateList so the view reloads its list.
 */
package com.obsatro.aivi.idxproxy.mapmanagement;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.Transformations;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.obsatro.aivi.idxproxy.R;
import com.obsatro.aivi.idxproxy.idxservice.IdxService;
import com.obsatro.aivi.idxproxy.mapmanagement.gui.FavoriteRegionContract;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class FavoriteRegionFragmentViewModel extends AndroidViewModel implements FavoriteRegionContract.Fragment.UserActions {
    private final MutableLiveData<Boolean> mUpdateList = new MutableLiveData<>();
    /**
     * Packages queued for download; the whole set is handed to the binder on each service
     * connection.
     */
    private final Set<InstalledPackage> mPackagesToInstall = new HashSet<>();
    private MapUpdateBinder mBinder;
    /**
     * Latest package set published by the mediator, written only by mAvailablePackagesObserver.
     */
    private Set<InstalledPackage> mAvailablePackages;
    /**
     * Latest string resource id from mExplanationLiveData, cached so getFragmentExplanation can
     * return it synchronously.
     */
    private Integer mFragmentExplanation;

    private final HomeWorkRegionsMediatorLiveData mHomeWorkRegionsMediatorLiveData;
    private final LiveData<Integer> mExplanationLiveData;
    private final Observer<Set<InstalledPackage>> mAvailablePackagesObserver;
    private final Observer<Integer> mExplanationObserver;


    public FavoriteRegionFragmentViewModel(@NonNull Application application) {
        super(application);
        final Context applicationContext = getApplication().getApplicationContext();

        mHomeWorkRegionsMediatorLiveData = HomeWorkRegionsMediatorLiveData.get(applicationContext);
        final LiveData<HomeWorkRegionsMediatorLiveData.AvailableFavorite> updatesAvailableFor = HomeWorkRegionsMediatorLiveData.get(getApplication().getApplicationContext()).getUpdatesAvailableFor();

        mAvailablePackagesObserver = availablePackages -> mAvailablePackages = availablePackages;
        mHomeWorkRegionsMediatorLiveData.observeForever(mAvailablePackagesObserver);

        mExplanationObserver = newExplanation -> mFragmentExplanation = newExplanation;
        // HOME and WIDER_HOME share one text, as do WORK and WIDER_WORK; NONE and any other value
        // get the "none" text.
        mExplanationLiveData = Transformations.map(updatesAvailableFor, it -> {
            switch (it) {
                case HOME:
                case WIDER_HOME:
                    return R.string.tt_favorite_bar_mapupdate_home;
                case WORK:
                case WIDER_WORK:
                    return R.string.tt_favorite_bar_mapupdate_work;
                case BOTH:
                    return R.string.tt_favorite_bar_mapupdate_home_and_work;
                default:
                    return R.string.tt_favorite_bar_mapupdate_none;
            }
        });
        // observeForever has no lifecycle owner, so the cached value stays current while the view
        // model lives; the observer is removed in onCleared.
        mExplanationLiveData.observeForever(mExplanationObserver);

    }

    /**
     * Copies the set into a new list, so callers get a snapshot in the set's iteration order.
     */
    public ArrayList<InstalledPackage> getAvailablePackages() {
        ArrayList<InstalledPackage> arrayList = new ArrayList<>();
        arrayList.addAll(mAvailablePackages);
        return arrayList;
    }

    public LiveData<Boolean> getUpdateList() {
        return mUpdateList;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Both observers must be detached here, or the shared mediator would keep this cleared
        // view model reachable.
        mExplanationLiveData.removeObserver(mExplanationObserver);
        mHomeWorkRegionsMediatorLiveData.removeObserver(mAvailablePackagesObserver);
    }

    @StringRes
    public int getFragmentExplanation() {
        return mFragmentExplanation;
    }

    @Override
    public void pressDownloadOn(InstalledPackage packageToInstall) {
        // Only kNotInstalled packages are queued; presses on packages in any other state do
        // nothing. Each accepted press binds the service again.
        if(packageToInstall.getState() == InstalledPackage.PackageState.kNotInstalled) {
            mPackagesToInstall.add(packageToInstall);
            // BIND_WAIVE_PRIORITY keeps this binding from raising the service process's
            // importance.
            getApplication().getApplicationContext().bindService(new Intent(getApplication().getApplicationContext(), IdxService.class), mIdxServiceConnection, Context.BIND_WAIVE_PRIORITY);
        }
    }

    private void unBindIdx() {
        getApplication().getApplicationContext().unbindService(mIdxServiceConnection);
        mBinder = null;
    }

    /**
     * Runs from onServiceConnected. If there is no binder, no update starts, but the service is
     * still unbound and the list refresh is still signalled.
     */
    private void onBind() {
        if (null != mBinder) {
            for (InstalledPackage aPackage : mPackagesToInstall) {
                mBinder.updateMap(aPackage);
            }
        }
        // Unbind and signal that the list should be updated.
        unBindIdx();
        // setValue needs the main thread; ServiceConnection callbacks are delivered there.
        mUpdateList.setValue(true);
    }

    private final ServiceConnection mIdxServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Relies on IdxService returning a MapUpdateBinder from its bind call.
            mBinder = (MapUpdateBinder) service;
            onBind();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };


}
