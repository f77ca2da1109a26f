/*
 * Bridges one TCP client and the IDX library. Bytes read from the socket go into the library's
 * JSON stream, and JSON messages the library produces are written back to the socket on a cached
 * thread pool. start sets the SDK keys, builds the IDX manager, the map update manager and the
 * NavCloud manager, then opens the server; stop reverses this and shuts the pool down.
 * mWriteAllowed gates traffic in both directions: it is set in connectionOpened and cleared by
 * forbidWriting. A closed connection or an incompatible remote version reopens the server unless
 * stop has set mShouldCloseTcp.
 */
package com.obsatro.aivi.idxproxy.idxservice;

import android.content.Context;
import android.os.Binder;
import android.os.Handler;

import com.google.common.eventbus.Subscribe;
import com.obsatro.aivi.idxproxy.BuildConfig;
import com.obsatro.aivi.idxproxy.R;
import com.obsatro.aivi.idxproxy.mapmanagement.MapUpdateBinder;
import com.obsatro.aivi.idxproxy.mapmanagement.MapUpdateManager;
import com.obsatro.aivi.idxproxy.navcloud.NavCloudManager;
import com.obsatro.aivi.idxproxy.navcloud.firstmilelastmile.LastKnownCarPositionController;
import com.obsatro.commons.events.IDXProtocolVersionChecker;
import com.obsatro.commons.idx.IdxPortAccessor;
import com.obsatro.idxlibrary.IDXJSONStream;
import com.obsatro.idxlibrary.IDXManager;
import com.obsatro.idxlibrary.IDXMeta;
import com.obsatro.idxlibrary.IDXMetaMethods;
import com.obsatro.idxlibrary.IIDXJSONStreamListener;
import com.obsatro.lbs.sdk.util.SDKContext;
import com.obsatro.mydrive.commons.Defrobnication;
import com.obsatro.mydrive.commons.events.ConnectedState;
import com.obsatro.mydrive.commons.events.IdxConnectedState;
import com.obsatro.mydrive.communication.helpers.EmptyCommunicationSubscription;
import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;
import com.obsatro.mydrive.communication.peers.TcpSingleConnectionServer;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import nl.sylevia.commons.eventbus.StickyEventBusRegistry;
import nl.sylevia.commons.logging.Logger;

/**
 *
 * Orchestrates all commands and data transmission between the IDX library and the TCP server.
 *
 */
public class IdxServiceImpl implements IdxPortChangeSubscriber {

    static final String KEY = "some_unused_key";

    private static final String TAG = IdxServiceImpl.class.getSimpleName();

    private final Context mContext;

    private IDXManager mIdxManager = null;
    /**
     * Null until startIdxProxy runs, so dataReceived checks it under the write mutex before use.
     */
    private IDXJSONStream mIdxJsonStream = null;
    private IDXMeta mIdxMeta = null;
    private MapUpdateBinder mMapUpdateBinder;
    private MapUpdateManager mMapUpdateManager = null;
    private NavCloudManager mNavCloudManager = null;
    /**
     * Guards mNavCloudManager, which is read from handler posts and from forbidWriting while
     * startIdxProxy and stopIdxProxy replace it.
     */
    private final Object mNavCloudManagerMutex = new Object();
    private ProtocolVersions mProtocolVersions = null;
    private String mNdsRoot = null;

    /**
     * Written only under mWriteAllowedMutex. Holding the same lock while reading it in
     * dataReceived and onJSONMessageReady keeps a check and the write that follows from
     * interleaving with forbidWriting.
     */
    private volatile boolean mWriteAllowed = false;
    private final Object mWriteAllowedMutex = new Object();
    /**
     * Last state seen from ConnectedState events. It starts false, so the first event carrying
     * true resets the JSON stream.
     */
    private volatile boolean mIsConnected = false;
    private TcpSingleConnectionServer mTcpServer;
    /**
     * Runs server open, server close and outgoing socket writes away from the calling thread.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    // Synchronization flag used to distinguish between restart, when TcpServer should be restarted,
    // and stop, when mTcpServer should be stopped.
    private volatile boolean mShouldCloseTcp = false;
    /**
     * A set, so registering the same listener twice stores it, and notifies it, only once; stop
     * clears it.
     */
    private final HashSet<TcpSingleConnectionServer.PortChangedListener> mPortChangedListeners =
            new HashSet<>();
    private final TcpSingleConnectionServer.PortChangedListener mPortChangedListener =
            new TcpSingleConnectionServer.PortChangedListener() {
        @Override
        public void onPortChanged(int port) {
            // The port is stored first, then each registered listener is notified with the same
            // value.
            IdxPortAccessor.setIdxPort(mContext.getApplicationContext(), port);
            for (TcpSingleConnectionServer.PortChangedListener listener : mPortChangedListeners) {
                listener.onPortChanged(port);
            }
        }
    };

    private final CommunicationDevice.CommunicationSubscription mCommunicationSubscription = new EmptyCommunicationSubscription() {

        @Override
        public void connectionOpened() {
            // NavCloudManager is updated on the main thread through mHandler, so that part runs
            // after this callback returns, while the map update manager and the write flag are
            // updated right here.
            Logger.i("connectionOpened");
            //Inform NavCloudManager that connection is ready
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (mNavCloudManagerMutex) {
                        if (null != mNavCloudManager) {
                        mNavCloudManager.connectionChanged(true);
                        mNavCloudManager.allowWriting();
                    }
                    }
                }

            });

            if (null != mMapUpdateManager) {
                mMapUpdateManager.connectionChanged(true);
            }
            // Set before getVersion below, because onJSONMessageReady drops outgoing messages
            // while mWriteAllowed is false.
            synchronized (mWriteAllowedMutex) {
                mWriteAllowed = true;
            }

            // Asks the remote side for its protocol version; the answer arrives in
            // mMetaListener.onResponseGetVersion.
            mIdxMeta.getVersion();

            final EventBus eventBus = EventBus.getDefault();
            // Sticky, so subscribers that register later still receive the latest state.
            eventBus.postSticky(new IdxConnectedState(true));
        }

        @Override
        public void connectionClosed() {
            // Writing is forbidden first, so nothing is pushed into the stream or the socket while
            // the managers learn that the link is gone.
            Logger.i("connectionClosed");
            //Inform NavCloudManager that connection is not available
            forbidWriting();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (mNavCloudManagerMutex) {
                        if (null != mNavCloudManager) {
                            mNavCloudManager.connectionChanged(false);
                        }
                    }
                }

            });

            if (null != mMapUpdateManager) {
                mMapUpdateManager.connectionChanged(false);
            }

            final EventBus eventBus = EventBus.getDefault();
            eventBus.postSticky(new IdxConnectedState(false));

            Logger.d("Connection to IDXService has been closed. Restart it.");


            // The same server instance is closed and, unless stop is underway, reopened on the
            // executor to accept the next client.
            if (mTcpServer != null) {
                mTcpServer.close();
            }
            if (!mShouldCloseTcp) {
                startTcpServerAsync();
            }
        }


        @Override
        public void dataReceived(byte[] data) {
            // Copies the bytes into a direct buffer for the IDX stream. Data that arrives while
            // writing is forbidden, or before the stream exists, is logged and dropped.
            final ByteBuffer buf = ByteBuffer.allocateDirect(data.length);
            buf.put(data);
            synchronized (mWriteAllowedMutex) {
                if (mWriteAllowed && mIdxJsonStream != null) {
                    mIdxJsonStream.write(buf, data.length);
                } else {
                    Logger.e("Received data but JSON stream is not available!");
                }
            }
        }

    };

    private final Thread.UncaughtExceptionHandler mUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            // Handed to the TCP server; it only logs the throwable.
            Logger.e("Fatal error, got uncaught exception.", throwable);
        }
    };

    private final IIDXJSONStreamListener mJsonStreamListener = new IIDXJSONStreamListener() {

        @Override
        public void onJSONMessageReady(final byte[] bytes) {
            // The socket write runs on mExecutor, so this library callback returns without waiting
            // on network I/O. Messages produced while writing is forbidden are discarded.
            synchronized (mWriteAllowedMutex) {
                if (mWriteAllowed) {
                    mExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            mTcpServer.write(bytes);
                        }
                    });
                }
            }
        }

    };


    private final IDXMetaMethods mMetaListener = new IDXMetaMethods() {

        @Override
        public int onMethodGetVersion(int requestId) {
            // The remote side asked for our version, so the reply carries the current IDX protocol
            // version under the same request id.
            getVersion(requestId);
            return requestId;
        }

        @Override
        public int onResponseGetVersion(int requestId, int version) {
            Logger.i("Remote version: " + version);
            boolean checkResult = true;
            // A version is accepted only when it lies between the minimum compatible version and
            // the current one. For example, with a minimum of 3 and a current of 5, a remote 2 or
            // 6 fails, while 4 goes on to fetch the map metadata folder.
            if (version < ProtocolVersions.getIdxMinimumCompatibleVersion()) {
                checkResult = false;
                Logger.e(TAG, "IDX protocol versions on HU(" + version + ") and Companion App(" + ProtocolVersions.getIdxProtocolVersion() + ") are different. Stopping");
            } else if (version > ProtocolVersions.getIdxProtocolVersion()) {
                checkResult = false;
                Logger.e(TAG, "IDX protocol version on HU(" + version + ") is higher than supported by Companion App(" + ProtocolVersions.getIdxProtocolVersion() + "). Update your Companion App.");
            } else {
                mMapUpdateManager.fetchMapMetaDataFolder();
            }

            // The outcome is stored on every response, whether it passed or failed.
            IDXProtocolVersionChecker.setIdxProtocolMatch(mContext, checkResult);

            if (!checkResult) {
                restartTcpServer();
            }

            return requestId;
        }
    };

    // Handler for the thread that creates this object (the main thread).
    private final Handler mHandler = new Handler();

    /**
     * Create this on a thread that has a Looper, since mHandler's no-argument Handler binds to the
     * constructing thread.
     */
    public IdxServiceImpl(Context context) {
        mContext = context;
    }

    public Binder getBinder() {
        // Null until start has run startIdxProxy.
        return mMapUpdateBinder;
    }

    @Override
    public void registerPortChangedListener(TcpSingleConnectionServer.PortChangedListener listener) {
        mPortChangedListeners.add(listener);
    }

    @Override
    public void unregisterPortChangedListener(TcpSingleConnectionServer.PortChangedListener listener) {
        mPortChangedListeners.remove(listener);
    }

    /**
     * Called after a failed version check. stopTcpServer blocks until close has run, and then the
     * same instance is reopened unless stop is underway.
     */
    private void restartTcpServer() {
        stopTcpServer();
        if (!mShouldCloseTcp) {
            startTcpServerAsync();
        }
    }

    private void startTcpServerAsync() {
        if (mTcpServer == null) {
            // A new server is created with port 0. Any port it reports later reaches callers
            // through mPortChangedListener.
            int ffsTcpPort = 0;
            mTcpServer = new TcpSingleConnectionServer(mUncaughtExceptionHandler, ffsTcpPort, mContext);
        }
        // Both are added again on every start, because stopTcpServer removes them.
        mTcpServer.registerPortChangedListener(mPortChangedListener);
        mTcpServer.subscribe(mCommunicationSubscription);
        // open runs on the executor, so this method returns before open finishes.
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mTcpServer.open();
            }
        });
    }

    public void start() {
        // SDK keys are set before the managers are built. The proxy must exist before the server
        // opens, because connectionOpened calls mIdxMeta and dataReceived needs the stream.
        setupKeys();
        startIdxProxy();
        startTcpServerAsync();
    }

    private void forbidWriting() {
        synchronized (mWriteAllowedMutex) {
            mWriteAllowed = false;
        }
        synchronized (mNavCloudManagerMutex) {
            if (null != mNavCloudManager) {
                mNavCloudManager.forbidWriting();
            }
        }
    }

    public void stop() {
        // Set first, so a connectionClosed fired during shutdown does not reopen the server.
        mShouldCloseTcp = true;
        forbidWriting();
        stopIdxProxy();
        stopTcpServer();
        mPortChangedListeners.clear();
        // Shut down last, because stopTcpServer submits the close task to this executor and waits
        // for it.
        mExecutor.shutdown();
    }

    /**
     * Start all IDX child components
     */
    private void startIdxProxy() {

        // Falls back to internal storage when external storage is unavailable; mNdsRoot always
        // ends with a slash.
        File ndsRootFolder = mContext.getExternalFilesDir(null);
        if (null == ndsRootFolder) {
            ndsRootFolder = mContext.getFilesDir();
        }
        mNdsRoot = ndsRootFolder + "/" + mContext.getString(R.string.tt_aivi_nds_root_folder_name) + "/";

        String updatesFolder = mContext.getString(R.string.tt_aivi_nds_updates_folder_name);
        String metaDataFolder = mContext.getString(R.string.tt_aivi_nds_meta_data_folder);

        mProtocolVersions = new ProtocolVersions(mContext);
        // Runs before IDXManager is created, so a file-tree format upgrade removes the old NDS
        // root before the library is pointed at it.
        checkVersionAndCleanUp();
        mIdxManager = new IDXManager(mJsonStreamListener, mNdsRoot, metaDataFolder, updatesFolder);
        mIdxJsonStream = mIdxManager.getIDXJSONStreamInterface();
        mIdxMeta = mIdxManager.getIDXMetaInterface();
        mIdxManager.register(mMetaListener);
        mMapUpdateManager = new MapUpdateManager(mContext, mIdxManager);

        synchronized (mNavCloudManagerMutex) {
            mNavCloudManager = new NavCloudManager();
            mNavCloudManager.start(mContext, mIdxManager);
            LastKnownCarPositionController lkcpController =
                    mNavCloudManager.getLastKnownCarPositionController();
            // Built inside the lock because it needs the last-known-car-position controller of the
            // NavCloud manager started just above.
            mMapUpdateBinder = new MapUpdateBinder(mMapUpdateManager, lkcpController, this);
        }

        // Subscribes connectedChanged to ConnectedState events on the named sticky bus.
        StickyEventBusRegistry.get("ModelEventBus").register(this);
    }

    /**
     * Tears down in roughly the reverse order of startIdxProxy: the bus registration first, so
     * connectedChanged is no longer called, then the managers, then the IDX library.
     */
    private void stopIdxProxy() {
        //remove as listener of ConnectedState changes
        StickyEventBusRegistry.get("ModelEventBus").unregister(this);
        if (null != mMapUpdateManager) {

            mMapUpdateManager.stop();
            // Clearing this makes isMapUpdateEnabled return false for IdxService.
            mMapUpdateManager = null;
        }
        synchronized (mNavCloudManagerMutex) {
            if (null != mNavCloudManager) {
                mNavCloudManager.stop();
                mNavCloudManager = null;
            }
        }
        if (null != mIdxManager) {
            mIdxManager.unregister(mMetaListener);
            mIdxManager.close();
            mIdxManager = null;
        }
    }

    private void stopTcpServer() {
        if (null != mTcpServer) {
            // The subscription and the port listener are removed first; startTcpServerAsync adds
            // both back when it reopens.
            mTcpServer.unsubscribe(mCommunicationSubscription);
            mTcpServer.unregisterPortChangedListener(mPortChangedListener);
            Future<?> future = mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    mTcpServer.close();
                }
            });
            try {
                // Blocks the caller until close has run. An interruption or a failing close is
                // only logged, and mTcpServer is kept for reuse.
                future.get();
            } catch (InterruptedException e) {
                Logger.e("TcpServer shutdown has been interrupted.");
            } catch (ExecutionException e) {
                Logger.e("TcpServer shutdown has failed.");
            }
        }
    }

    private void getVersion(int requestId) {
        mIdxMeta.onResponseGetVersion(requestId, ProtocolVersions.getIdxProtocolVersion());
    }

    private void checkVersionAndCleanUp() {
        // True on a first run or after a format bump, as reported by ProtocolVersions; in either
        // case the whole NDS root tree is removed.
        if (mProtocolVersions.checkAndUpdateNdsFileTreeVersion()) {
            Logger.i("Upgrade of NDS File tree format detected, removing old format");
            deleteRecursive(mNdsRoot);
        }
    }

    private static void deleteRecursive(String fileOrDirectory) {
        File fileDir = new File(fileOrDirectory);

        // Children are deleted first, because File.delete does not remove a non-empty directory.
        if (fileDir.isDirectory()) {
            for (File child : fileDir.listFiles()) {
                deleteRecursive(child.getAbsolutePath());
            }
        }

        fileDir.delete();
    }

    /**
     * Resets the JSON stream when the connected state changes.
     *
     * @param connectedState contains current connection state
     */
    @Subscribe
    public void connectedChanged(final ConnectedState connectedState) {
        try {
            final boolean newConnected = connectedState.isConnected();
            // Only an actual change resets the stream, so repeated events with the same state
            // (true, then true) leave the stream untouched.
            if (mIsConnected != newConnected) {
                mIsConnected = newConnected;
                mIdxJsonStream.reset();
            }
        } catch (Throwable e) {
            // Logged, then rethrown unchanged to the event bus caller.
            Logger.e("Exception occurred: " + e.getMessage());
            throw e;
        }

    }


    private void setupKeys() {
        String developerKey;
        String onlineMapsKey;
        String onlineTrafficKey;
        String reverseGeocodingKey;

        final String defaultBuildType = "development";
        // Case-insensitive substring match: an environment containing "development" selects the
        // development getters, and anything else selects the production ones.
        if (BuildConfig.MASHERY_ENVIRONMENT.toLowerCase().contains(defaultBuildType)) {
            developerKey = KEY;
            onlineMapsKey = Defrobnication.getOnlineMapsDevKey();
            onlineTrafficKey = Defrobnication.getTrafficIncidentsDevKey();
            reverseGeocodingKey = Defrobnication.getGeocodeDevKey();
        } else {
            developerKey = KEY;
            onlineMapsKey = Defrobnication.getOnlineMapsKey();
            onlineTrafficKey = Defrobnication.getTrafficIncidentsKey();
            reverseGeocodingKey = Defrobnication.getGeocodeKey();
        }

        // These are static SDK settings, applied on each start before startIdxProxy runs.
        SDKContext.setDeveloperKey(developerKey);
        SDKContext.setOnlineMapsKey(onlineMapsKey);
        SDKContext.setOnlineTrafficIncidentsKey(onlineTrafficKey);
        SDKContext.setReverseGeocodingKey(reverseGeocodingKey);
        SDKContext.useOnlineTrafficIncidentsNewVersion();
    }

    boolean isMapUpdateEnabled() {
        // Map update counts as enabled whenever a MapUpdateManager exists, which is between
        // startIdxProxy and stopIdxProxy.
        return mMapUpdateManager != null;
    }

}
