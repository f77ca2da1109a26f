/*
 * Wraps a MapUpdateCar for tests in other packages, which cannot reach its package-private
 * members. before() runs the world's own before() and then start(), so the world is already
 * connected when a test begins, and after() tears it down. The accessors forward to the wrapped
 * world.
 */
package com.obsatro.aivi.idxproxy.mapmanagement;

import android.app.Application;

import com.obsatro.mapupdatelibrary.types.InstalledPackage;

import java.io.File;

/** The map update world (MapUpdateCar), started, for the screens' tests in other packages. A test rule. */
public class MapUpdateCarAccess extends org.junit.rules.ExternalResource {
    private final MapUpdateCar mWorld = new MapUpdateCar();

    @Override
    protected void before() throws Exception {
        mWorld.before();
        mWorld.start();
    }

    @Override
    protected void after() {
        mWorld.after();
    }

    public Application app() { return mWorld.app; }
    public MapUpdateBinder binder() { return mWorld.binder; }
    public InstalledPackage belgium() { return mWorld.find(MapUpdateCar.BE); }
    public InstalledPackage netherlands() { return mWorld.find(MapUpdateCar.NL); }
    public File source() { return mWorld.source; }
    /**
     * Runs the main looper once, since a condition of true ends waitFor after its first idle.
     */
    public void idle() throws Exception { MapUpdateCar.waitFor(() -> true); }
    public void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        MapUpdateCar.waitFor(condition);
    }
}
