package com.obsatro.mydrive.commons.locationprovider;

import android.location.Location;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * LocationProvider watcher. It handles whether
 * location provider was retrieved a new location during last {@link #FIX_LOST_DELAY_IN_MILIS} time.
 * Calls {@link FixLostListener} when it happened.
 * It watches location only for the given provider.
 */
public class LocationProvidersWatcher {

    /**
     * 45 seconds without a location counts as a lost fix.
     */
    private static final int FIX_LOST_DELAY_IN_MILIS = 45 * 1000;

    /**
     * Event listener for the caller of LocationProviderWatcher
     */
    public interface FixLostListener {
        /**
         * Provider has been lost
         *
         * @param lastKnowLocation last Location which could be retrieved from the provider; Can be absent
         */
        void onFixLost(@Nullable final Location lastKnowLocation);

        /**
         * Provider has been gained
         *
         * @param lastKnowLocation last Location which could be retrieved from the provider; Can be absent
         */
        void onFixGain(@Nullable final Location lastKnowLocation);
    }

    /**
     * handler that posts the fix lost event
     */
    private final HandlerWrapper mHandler;
    /**
     * flag indicates that the provider currently has a fix.
     */
    private final AtomicBoolean mIsFix = new AtomicBoolean(false);
    /**
     * Listener to be notified.
     */
    private FixLostListener mListener;
    /**
     * latest received location
     */
    private Location mLastLocation;
    /**
     * Event to be posted in absence of location for given period of time
     */
    private final Runnable mFixLostRunnable = new Runnable() {
        @Override
        public void run() {
            // Fires only on a true-to-false change, so onFixLost is reported once per lost fix. If
            // no location ever arrived, the flag is still false and nothing is reported.
            if (mIsFix.compareAndSet(true, false)) {
                final FixLostListener listener = getListener();
                // The listener is null after unregisterListener.
                if (listener != null) {
                    listener.onFixLost(mLastLocation);
                }
            }
        }

    };

    /**
     * Constructor
     *
     * @param gpsHandler handler generates {@link FixLostListener#onFixLost(Location)} event
     */
    @VisibleForTesting
    public LocationProvidersWatcher(final HandlerWrapper gpsHandler) {
        mHandler = gpsHandler;
    }

    /**
     * Constructor
     */
    LocationProvidersWatcher() {
        this(new LocalHandlerWrapper());
    }

    /**
     * Start subscription for location ticks
     * Should be invoked when location listener is subscribed
     *
     * @param listener listener to be notified with provider events
     */
    public void registerListener(@NonNull final FixLostListener listener) {
        mListener = listener;
        // The timer starts here, but it reports a loss only if a location arrived in the meantime.
        mHandler.postDelayed(mFixLostRunnable, FIX_LOST_DELAY_IN_MILIS);
    }

    /**
     * Stop any subscriptions
     * Should be when location listener is unsubscribed
     */
    public void unregisterListener() {
        // Drops the pending timer so no fix-lost event reaches a listener after unregistering.
        mHandler.removeCallbacks(mFixLostRunnable);
        mListener = null;
    }

    /**
     * Cancel pending fix lost event and restart its timer
     *
     * @param gpsLocation stored location about current position.
     */
    public void cancelFixLost(@NonNull final Location gpsLocation) {
        // Only the false-to-true change reports onFixGain, so repeated locations during one fix
        // raise it once. The gain is reported before mLastLocation is updated.
        if (mIsFix.compareAndSet(false, true)) {
            final FixLostListener listener = getListener();
            if (listener != null) {
                listener.onFixGain(gpsLocation);
            }
        }
        mLastLocation = gpsLocation;
        // Removing before reposting restarts the 45 s window; otherwise an earlier post would
        // still fire on its old schedule.
        mHandler.removeCallbacks(mFixLostRunnable);
        mHandler.postDelayed(mFixLostRunnable, FIX_LOST_DELAY_IN_MILIS);
    }

    /**
     * Return status of the current provider
     *
     * @return true : for post gain, false : post loss event
     */
    public boolean isFixLock() {
        return mIsFix.get();
    }

    /**
     * return last known location
     *
     * @return last location which was retrieved by this provider
     */
    public Location getLastLocation() {
        return mLastLocation;
    }

    private FixLostListener getListener() {
        return mListener;
    }

    private static class LocalHandlerWrapper implements HandlerWrapper {

        /**
         * Bound to the Looper of the thread that creates the watcher, so the fix-lost runnable
         * runs on that thread.
         */
        private final Handler mHandler = new Handler();

        /**
         * @see Handler#postDelayed(Runnable, long).
         */
        @Override
        public boolean postDelayed(final Runnable runnable, final int delayInMilis) {
            return mHandler.postDelayed(runnable, delayInMilis);
        }

        /**
         * @see Handler#removeCallbacks(Runnable).
         */
        @Override
        public void removeCallbacks(final Runnable runnableToBeRemoved) {
            mHandler.removeCallbacks(runnableToBeRemoved);
        }
    }

    /**
     * Wrapper for Handler, replaceable in tests
     */
    public interface HandlerWrapper {
        boolean postDelayed(final Runnable fixLostRunnable, final int fixLostDelayInMilis);

        void removeCallbacks(final Runnable fixLostRunnable);
    }
}
