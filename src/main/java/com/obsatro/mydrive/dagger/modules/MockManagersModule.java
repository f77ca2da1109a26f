/*
 * Dagger module that supplies the mock route and location managers as singletons; unlike
 * ManagersModule it needs no context, so it takes no constructor arguments.
 */
package com.obsatro.mydrive.dagger.modules;

import com.obsatro.mydrive.managers.LocationManager;
import com.obsatro.mydrive.managers.MockLocationManagerImpl;
import com.obsatro.mydrive.managers.MockRouteManagerImpl;
import com.obsatro.mydrive.managers.RouteManager;

import dagger.Provides;

import javax.inject.Singleton;

@dagger.Module
public class MockManagersModule {

    @Provides
    @Singleton
    RouteManager provideRouteManager() {
        return new MockRouteManagerImpl();
    }

    @Provides
    @Singleton
    LocationManager provideLocationManager() {
        return new MockLocationManagerImpl();
    }
}
