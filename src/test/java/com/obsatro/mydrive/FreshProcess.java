/*
 * Robolectric calls onSetupApplicationState as it sets up each test's application. The plugin then
 * walks a fixed table of class and static field names, loads each class through the context class
 * loader, and resets the field: to 0 for an int field, to null for any other type. It then calls
 * the static clear method of the sticky event bus registry. A missing class, field or method stops
 * setup with an IllegalStateException.
 */
package com.obsatro.mydrive;

import java.lang.reflect.Field;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Each Robolectric test is a new start of the app in one JVM: the singletons that a previous test's Application
 * created (and their receivers, registered on that Application) are forgotten, as a new process would forget them.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {
    /**
     * Each row is {fully qualified class name, declared static field name}. A row whose class or
     * field does not exist fails the whole setup, so rows must follow renames.
     */
    private static final String[][] SINGLETONS = {
            {"com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper", "sInstance"},
            {"com.obsatro.mydrive.tomtomservices.businesslogic.loginassociation.LoginAndAssociation", "mInstance"},
            {"com.obsatro.mydrive.tomtomservices.businesslogic.loginassociation.LoginAndAssociation", "mAsyncInstance"},
            {"com.obsatro.mydrive.gui.model.MyDriveAuthenticatorController", "sRequestNavCloudAuthenticationCache"},
            {"com.obsatro.mydrive.gui.model.MyDriveAuthenticatorController", "sRequestTTServicesAuthenticationCache"},
            {"com.obsatro.mydrive.commons.data.UserPreferences", "sInstance"},
            {"com.obsatro.mydrive.commons.data.MapAutoUpdatePreferences", "sInstance"},
            {"com.obsatro.aivi.idxproxy.navcloud.firstmilelastmile.FirstMileLastMileNotification", "sInstance"},
            {"com.obsatro.aivi.idxproxy.mapmanagement.HomeWorkRegionsMediatorLiveData", "sInstance"},
            {"com.obsatro.aivi.idxproxy.mapmanagement.CatalogPersisterAndComparator", "mInstance"},
            {"com.obsatro.aivi.idxproxy.kpi.MapUpdateKpiManager", "sMapUpdateKpiManager"},
            {"com.obsatro.mydrive.authentication.businessLogic.NavCloudServerAuthenticator", "sAuthenticationManager"},
            {"de.greenrobot.event.EventBus", "defaultInstance"},
            {"standin.idx.IdxNative", "sRemoteVersion"},
    };

    @Override
    public void onSetupApplicationState() {
        // Classes are loaded through the thread's context class loader, so the fields reset are
        // those of the classes the tests run with. The plugin's own loader could hold separate
        // copies.
        ClassLoader app = Thread.currentThread().getContextClassLoader();
        try {
            for (String[] singleton : SINGLETONS) {
                // initialize=true runs the static initializer before the reset. A field that the
                // initializer sets is therefore cleared afterwards and is not set again later.
                // getDeclaredField finds private fields, but only those declared in that class
                // itself.
                Field field = Class.forName(singleton[0], true, app).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                // Field.set(null, null) on a primitive field throws IllegalArgumentException, so
                // int fields get 0 instead.
                if (field.getType() == int.class) {
                    field.setInt(null, 0);
                } else {
                    field.set(null, null);
                }
            }
            // The registry is cleared after every field has been reset. It is a static no-argument
            // method, invoked with a null target.
            Class.forName("nl.sylevia.commons.eventbus.StickyEventBusRegistry", true, app).getMethod("clear").invoke(null);
        } catch (ReflectiveOperationException e) {
            // Wraps class, field, method, access and invocation failures so that the test fails in
            // setup rather than running with a previous test's state.
            throw new IllegalStateException(e);
        }
    }
}
