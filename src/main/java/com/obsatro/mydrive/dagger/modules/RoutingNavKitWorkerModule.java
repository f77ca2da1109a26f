/*
 * Dagger module that provides a RoutingNavkitWorkerHelper built from the application context,
 * shared within the PerRouteManager scope rather than across the whole app.
 */
package com.obsatro.mydrive.dagger.modules;

import android.content.Context;

import com.obsatro.mydrive.dagger.scopes.PerRouteManager;
import com.obsatro.mydrive.ttcloud.navkitworker.RoutingNavkitWorkerHelper;

import dagger.Provides;

@dagger.Module
public class RoutingNavKitWorkerModule {
    private final Context mAppContext;

    public RoutingNavKitWorkerModule(Context appContext) {
        // Drops any narrower context, so the scoped helper holds only the application one.
        mAppContext = appContext.getApplicationContext();
    }

    @Provides
    @PerRouteManager
    RoutingNavkitWorkerHelper provideRoutingNavkitWorkerHelper() {
        return new RoutingNavkitWorkerHelper(mAppContext);
    }
}
