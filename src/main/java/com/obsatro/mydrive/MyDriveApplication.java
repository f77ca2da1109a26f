/*
 * Sets up app-wide services at process start and tears them down in onTerminate. onCreate
 * registers data models, submits the login-and-association start to its own named queue,
 * initialises a disk cache and a Volley request queue, and loads the NavCloud helper on a
 * background thread. The class-object lock and mIsTerminating order the background load against
 * onTerminate: if the load runs first, onTerminate closes the helper, and if termination runs
 * first, the helper is never created. getRequestQueue serves the VolleyCommunication interface.
 */
package com.obsatro.mydrive;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.support.multidex.MultiDex;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.anupcowkur.reservoir.Reservoir;
import com.obsatro.mydrive.commons.OutOfMemoryDumper;
import com.obsatro.mydrive.commons.TTLocale;
import com.obsatro.mydrive.commons.communication.VolleyCommunication;
import com.obsatro.mydrive.commons.models.DataModelRegistry;
import com.obsatro.mydrive.tomtomservices.businesslogic.loginassociation.LoginAndAssociation;
import com.obsatro.mydrive.ttcloud.navcloud.NavCloudHelper;
import com.obsatro.navcloud.client.StubAuthenticatedSession;

import jonathanfinerty.once.Once;

import nl.sylevia.commons.logging.Logger;
import nl.sylevia.commons.threading.NamedQueue;

/**
 * This class is used to initialise your application.
 *
 */

public class MyDriveApplication extends Application implements VolleyCommunication {
    public static final String LOGIN_AND_ASSOCIATION_QUEUE_NAME = "Login&Association";
    private RequestQueue mVolleyRequestQueue;
    private NavCloudHelper mNavCloudHelper;
    private boolean mIsTerminating;  // synchronized by MyDriveApplication.class
    private DataModelRegistry mDataModelRegistry;
    private LoginAndAssociation mLoginAndAssociation;
    private NamedQueue mLoginAssociationQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // BuildConfig.BUILD_TYPE is "release", so this block is skipped in this build.
        if (!"release".equals(BuildConfig.BUILD_TYPE))  // Non-release builds only
        {
            OutOfMemoryDumper.initialize();
            Logger.setLogLevelFromLibrary(true);
        }

        Once.initialise(this);

        mDataModelRegistry = new DataModelRegistry(this);
        mDataModelRegistry.registerModels();

        startLoginAndAssociation();

        try {
            // The cache is given a size of 4096; a failure is only logged and startup continues.
            Reservoir.init(this, 4096L);
        } catch (Exception e) {
            Logger.w(e.getMessage());
        }

        mVolleyRequestQueue = Volley.newRequestQueue(this);

        // The helper is fetched off the main thread, so mNavCloudHelper stays null until that
        // finishes; code reading it must hold the class lock, as onTerminate does.
        Thread backgroundLoadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (MyDriveApplication.class) {
                    if (!mIsTerminating)
                        mNavCloudHelper = NavCloudHelper.getInstance(getApplicationContext());
                }
            }
        });
        backgroundLoadThread.start();

        // apply the locale of the current configuration
        TTLocale.getInstance().setLocale(this.getResources().getConfiguration().locale);
    }

    private void startLoginAndAssociation() {
        mLoginAssociationQueue = new NamedQueue(LOGIN_AND_ASSOCIATION_QUEUE_NAME);
        mLoginAndAssociation = LoginAndAssociation.getSyncInstance(getApplicationContext(), mLoginAssociationQueue);
        // start is submitted to the queue instead of being called here, so it is ordered with the
        // stop that onTerminate submits to the same queue.
        mLoginAssociationQueue.execute(new Runnable() {
            @Override
            public void run() {
                mLoginAndAssociation.start();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onTerminate()
    {
        mDataModelRegistry.unregisterModels();
        mDataModelRegistry = null;

        // Copied to a local because the field is set to null right after, and the queued task
        // still needs the instance.
        final LoginAndAssociation loginAndAssociation = mLoginAndAssociation;
        mLoginAssociationQueue.execute(new Runnable() {
            @Override
            public void run() {
                loginAndAssociation.stop();
                // Shutdown is placed after stop in the same task, so stop is the last work the
                // queue runs.
                mLoginAssociationQueue.shutdown();
            }
        });
        mLoginAndAssociation = null;

        // Setting the flag under the loader's lock means a load that has not yet run will skip
        // creating the helper.
        synchronized (MyDriveApplication.class) {
            if (mNavCloudHelper != null) {
                mNavCloudHelper.unregister(this);
                mNavCloudHelper.navCloudClose();
            }
            mIsTerminating = true;
        }

        super.onTerminate();
    }

    @Override
    public RequestQueue getRequestQueue() {
        return mVolleyRequestQueue;
    }

    @Override
    public void onConfigurationChanged(final Configuration aNewConfig) {
        super.onConfigurationChanged(aNewConfig);
        // Keeps TTLocale in step with locale changes at runtime, in the same way onCreate sets it
        // at start.
        TTLocale.getInstance().setLocale(aNewConfig.locale);
    }

    public static void setStorageListener(final StubAuthenticatedSession.StorageListener aStorageListener) {
        // Stored in a process-wide enum singleton, so the last call replaces any earlier listener.
        StorageListenerProvider.INSTANCE.set(aStorageListener);
    }

    public DataModelRegistry getDataModelRegistry() {
        // Null after onTerminate.
        return mDataModelRegistry;
    }
}
