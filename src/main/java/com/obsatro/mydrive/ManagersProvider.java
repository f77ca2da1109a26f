package com.obsatro.mydrive;

import android.content.Context;

import com.obsatro.mydrive.dagger.components.ManagersComponentProvider;
import com.obsatro.mydrive.managers.LocationManager;
import com.obsatro.mydrive.managers.RouteManager;

import javax.inject.Inject;

/**
 * This class is responsible for providing access to the Managers that are part of the app.
 */
public class ManagersProvider {

    /**
     * Package-private so the generated injector can assign it.
     */
    @Inject
    RouteManager mRouteManager;

    @Inject
    LocationManager mLocationManager;

    /**
     * Both managers are injected before the constructor returns, so the getters never see unset
     * fields.
     */
    ManagersProvider(final Context aContext) {
        ManagersComponentProvider.getManagersProviderComponent(aContext).inject(this);
    }

    RouteManager getRouteManager() {
        return mRouteManager;
    }

    LocationManager getLocationManager() {
        return mLocationManager;
    }
}
