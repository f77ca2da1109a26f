/*
 * Dagger module that supplies one RouteManager and one LocationManager per component, both built
 * from the context captured when the module is constructed.
 */
package com.obsatro.mydrive.dagger.modules;

import android.content.Context;

import com.obsatro.mydrive.managers.LocationManager;
import com.obsatro.mydrive.managers.LocationManagerImpl;
import com.obsatro.mydrive.managers.RouteManager;
import com.obsatro.mydrive.managers.RouteManagerImpl;

import dagger.Provides;

import javax.inject.Singleton;

@dagger.Module
public class ManagersModule {

    private final Context mAppContext;

    public ManagersModule(Context appContext) {
        // Keeps only the application context, so the singleton managers never hold on to the
        // narrower context the caller passed in.
        mAppContext = appContext.getApplicationContext();
    }

    @Provides
    @Singleton
    RouteManager provideRouteManager() {
        return new RouteManagerImpl(mAppContext);
    }

    @Provides
    @Singleton
    LocationManager provideLocationManager() {
        return new LocationManagerImpl(mAppContext);
    }

}
