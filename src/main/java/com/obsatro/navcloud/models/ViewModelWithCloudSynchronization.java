/*
 * Connects a view model's bind lifecycle to the cloud synchronization manager that NavCloudHelper
 * provides. The manager is fetched once in the constructor and exposed to subclasses. Binding
 * registers this object as a synchronization listener on the NavCloud event bus, and unbinding
 * removes it again. The listener callbacks do nothing here, so subclasses override only the
 * updates they care about.
 */
package com.obsatro.navcloud.models;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.common.base.Optional;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.commons.models.ViewModel;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.mydrive.ttcloud.navcloud.data.CloudSynchronizationManager;
import com.obsatro.mydrive.ttcloud.navcloud.data.FavoriteWrapper;
import com.obsatro.mydrive.ttcloud.navcloud.models.ViewModelWithNavCloud;
import com.obsatro.mydrive.ttcloud.navkitworker.model.routing.CalculateRouteResponse;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.Set;

/**
 * Type parameter T is the view model callback type handed to onBind.
 */
public abstract class ViewModelWithCloudSynchronization<T extends ViewModel.Callback> extends ViewModelWithNavCloud<T> implements CloudSynchronizationManager.SynchronizationListener {

    private final CloudSynchronizationManager mSynchronizationManager;

    public ViewModelWithCloudSynchronization(final Context context) {
        super(context);
        // The same manager instance serves both registration and unregistration, so it is stored
        // rather than fetched again.
        mSynchronizationManager = NavCloudHelper.getInstance(context)
                                          .getCloudSynchronizationManager();
    }

    public CloudSynchronizationManager getSynchronizationManager() {
        return mSynchronizationManager;
    }

    @Override
    protected void onBind(final T callback) {
        // The event bus is looked up on every bind, not cached.
        final EventBus cloudCommunicationBus = NavCloudHelper.getInstance(getContext()).getNavCloud().getEventBus();
        mSynchronizationManager.registerListener(cloudCommunicationBus, this);
    }

    @Override
    protected void onUnbind() {
        // This must pair with the registration in onBind, or the manager keeps calling back into a
        // view model that is no longer bound.
        mSynchronizationManager.unregisterListener(this);
    }

    /**
     * No-op default that subclasses may override.
     */
    @Override
    public void destinationUpdated(Optional<Coordinates> destination, Optional<Date> destinationTimeStamp, @Nullable String address) {

    }

    @Override
    public void routeUpdated(Optional<CalculateRouteResponse> route) {

    }

    @Override
    public void favoritesUpdated(Set<FavoriteWrapper> favorites) {

    }

    @Override
    public void errorOccurred(Exception exception, ErrorSource errorSource) {

    }
}
