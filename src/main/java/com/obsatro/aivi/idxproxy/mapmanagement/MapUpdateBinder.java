/*
 * Local Binder that gives in-process clients of the service one handle to the map update manager,
 * the last-known-car-position controller and the port-change subscriber. Each map call checks for
 * a missing manager and then does nothing or returns a neutral value: an empty list, 0, false or
 * null. The car-position and port calls delegate without such a check.
 */
package com.obsatro.aivi.idxproxy.mapmanagement;

import android.content.Context;
import android.os.Binder;

import com.obsatro.aivi.idxproxy.idxservice.IdxPortChangeSubscriber;
import com.obsatro.aivi.idxproxy.mapmanagement.interfaces.IMapUpdateListener;
import com.obsatro.aivi.idxproxy.navcloud.firstmilelastmile.LastKnownCarPositionController;
import com.obsatro.aivi.idxproxy.navcloud.firstmilelastmile.LastKnownCarPositionListener;
import com.obsatro.commons.lastknowncarposition.LastKnownCarPositionWrapper;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;
import com.obsatro.mydrive.commons.data.MapAutoUpdatePreferences;
import com.obsatro.mydrive.communication.peers.TcpSingleConnectionServer;

import java.util.ArrayList;
import java.util.List;

/**
 * Binder that register/unregister map update.
 *
 */
public class MapUpdateBinder extends Binder {

    private final MapUpdateManager mMapUpdateManager;
    private final LastKnownCarPositionController mLastKnownCarPositionController;
    private IdxPortChangeSubscriber mIdxPortChangeSubscriber;


    public MapUpdateBinder(final MapUpdateManager mapUpdateManager,
                           final LastKnownCarPositionController lastKnownCarPositionController,
                           final IdxPortChangeSubscriber idxPortChangeSubscriber) {
        mMapUpdateManager = mapUpdateManager;
        mLastKnownCarPositionController = lastKnownCarPositionController;
        mIdxPortChangeSubscriber = idxPortChangeSubscriber;
    }

    public void register(IMapUpdateListener listener) {
        // Registered listeners get map-update events such as package lists, progress and space
        // changes.
        if (mMapUpdateManager != null) {
            mMapUpdateManager.register(listener);
        }
    }

    public void unregister(IMapUpdateListener listener) {
        if (mMapUpdateManager != null) {
            mMapUpdateManager.unregister(listener);
        }
    }

    public List<InstalledPackage> getInstalledPackages() {
        // A new empty list is returned when there is no manager, so callers can test isEmpty()
        // without a null check.
        return mMapUpdateManager != null ? mMapUpdateManager.getInstalledPackages() : new ArrayList<>();
    }

    public void retryAllStashedMapRequests() {
        if (mMapUpdateManager != null) {
            mMapUpdateManager.retryAllStashedMapRequests();
        }
    }

    public void cancelAllStashedMapRequests() {
        if (mMapUpdateManager != null) {
            mMapUpdateManager.cancelAllStashedMapRequests();
        }
    }

    public void deleteMap(final InstalledPackage p) {
        if (mMapUpdateManager != null) {
            mMapUpdateManager.deleteMap(p);
        }
    }

    public void updateMap(final InstalledPackage p) {
        // A manual update, delegated with autoUpdate set to false.
        updateMap(p, false);
    }

    public void updateMap(final InstalledPackage p, final boolean autoUpdate) {
        if (mMapUpdateManager != null) {
            mMapUpdateManager.updateMap(p, autoUpdate);
        }
    }

    public void cancelMapUpdate(final InstalledPackage p) {
        if (mMapUpdateManager != null) {
            mMapUpdateManager.cancelMapUpdate(p);
        }
    }

    public void restore(final InstalledPackage installedPackage) {
        if (mMapUpdateManager != null) {
            mMapUpdateManager.restore(installedPackage);
        }
    }

    public long getFreeMapSpace() {
        // 0 stands for no manager, the same value as a full head unit, so callers cannot tell the
        // two apart.
        return mMapUpdateManager != null ? mMapUpdateManager.getFreeMapSpace() : 0;
    }

    public long getUsedMapSpace() {
        return mMapUpdateManager != null ? mMapUpdateManager.getUsedMapSpace() : 0;
    }

    public boolean isNavigationType(InstalledPackage installedPackage) {
        return mMapUpdateManager != null && mMapUpdateManager.isNavigationType(installedPackage);
    }

    public long getFreeHeadUnitSpace() {
        return mMapUpdateManager != null ? mMapUpdateManager.getFreeHeadUnitSpace() : 0;
    }

    public MapAutoUpdatePreferences getMapAutoUpdatePreferences(Context context) {
        // Returns null when either the manager or the context is null; callers must check for it.
        return mMapUpdateManager != null && context != null ? mMapUpdateManager.getAutoUpdatePreference(context) : null;
    }

    public LastKnownCarPositionWrapper getLastKnownCarPosition() {
        // Unlike the map calls, these delegate directly and rely on the controller being non-null.
        return mLastKnownCarPositionController.getLastKnownCarPosition();
    }

    public void registerLastKnownCarPositionListener(LastKnownCarPositionListener lastKnownCarPositionListener) {
        mLastKnownCarPositionController.registerLastKnownCarPositionListener(lastKnownCarPositionListener);
    }

    public void unregisterLastKnownCarPositionListener(LastKnownCarPositionListener lastKnownCarPositionListener) {
        mLastKnownCarPositionController.unregisterLastKnownCarPositionListener(lastKnownCarPositionListener);
    }

    public void registerPortChangedListener(TcpSingleConnectionServer.PortChangedListener portChangedListener) {
        // Lets a client follow port changes of the TCP server through the subscriber given at
        // construction.
        mIdxPortChangeSubscriber.registerPortChangedListener(portChangedListener);
    }

    public void unregisterPortChangedListener(TcpSingleConnectionServer.PortChangedListener portChangedListener) {
        mIdxPortChangeSubscriber.unregisterPortChangedListener(portChangedListener);
    }
}
