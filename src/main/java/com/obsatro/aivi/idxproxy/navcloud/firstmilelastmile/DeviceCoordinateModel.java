/*
 * Puts device-coordinate traffic onto the cloud event bus of the synchronization manager that the
 * base view model provides. Reading takes the sticky NavCloudSession from that bus and asks it for
 * the coordinates of the user's devices. Sending posts the current coordinates as a sticky event,
 * and clearing removes that sticky and then posts a delete marker. When the manager, bus or
 * session is missing, each operation does nothing, or returns null when reading. The bound
 * callback is kept so that consent acceptance can be passed on as the start of an authenticated
 * session.
 */
package com.obsatro.aivi.idxproxy.navcloud.firstmilelastmile;

import android.content.Context;

import com.obsatro.mydrive.commons.models.ViewModel;
import com.obsatro.mydrive.ttcloud.navcloud.data.CloudSynchronizationManager;
import com.obsatro.navcloud.client.DeviceCoordinates;
import com.obsatro.navcloud.client.NavCloudCommunicationException;
import com.obsatro.navcloud.client.NavCloudSession;
import com.obsatro.navcloud.client.android.CurrentDeviceCoordinates;
import com.obsatro.navcloud.client.android.DeleteCurrentDeviceCoordinates;
import com.obsatro.navcloud.models.ViewModelWithCloudSynchronization;

import de.greenrobot.event.EventBus;

import java.util.Set;

import nl.sylevia.commons.logging.Logger;

public class DeviceCoordinateModel
        extends ViewModelWithCloudSynchronization<DeviceCoordinateModel.Callback> {

    /**
     * Set in onBind and read by onNavCloudConsentAccepted; until a callback is bound, consent
     * events are dropped.
     */
    private Callback mCallback;

    interface Callback extends ViewModel.Callback {
        /**
         * Called when the NavCloud consent has been accepted.
         */
        void onNavCloudAuthenticatedSessionStarted();
    }

    public DeviceCoordinateModel(Context context) {
        super(context);
    }

    /**
     * Returns null, not an empty set, when no session is available or the session throws a
     * communication error, so callers must check for null as well as for emptiness.
     */
    public Set<DeviceCoordinates> getDevicesCoordinates() {
        try {
            CloudSynchronizationManager synchronizationManager =
                    getSynchronizationManager();

            if (synchronizationManager != null) {
                EventBus eventBus = synchronizationManager.getCloudEventBus();

                if (eventBus != null) {
                    // The session is reached only as the last sticky NavCloudSession posted on the
                    // cloud bus; with no such sticky there is no session.
                    NavCloudSession session = eventBus.getStickyEvent(NavCloudSession.class);

                    if (session != null) {
                        return session.getDevicesCoordinates();
                    }
                }
            }
        } catch (NavCloudCommunicationException e) {
            Logger.e("Exception occurred when retrieving device coordinates", e);
        }
        return null;
    }

    public void sendDeviceCoordinates(CurrentDeviceCoordinates coordinates) {
        CloudSynchronizationManager synchronizationManager = getSynchronizationManager();
        if (synchronizationManager != null) {
            EventBus eventBus = synchronizationManager.getCloudEventBus();
            if (eventBus != null) {
                // Posting sticky keeps the latest coordinates on the bus so subscribers that
                // register later still get them; each call replaces the previous sticky of this
                // type.
                eventBus.postSticky(coordinates);
            }
        }
    }

    public void clearDeviceCoordinates() {
        CloudSynchronizationManager synchronizationManager = getSynchronizationManager();
        if (synchronizationManager != null) {
            EventBus eventBus = synchronizationManager.getCloudEventBus();
            if (eventBus != null) {
                // Removing the sticky first stops later subscribers from receiving stale
                // coordinates; the delete marker then tells the current subscribers to drop
                // theirs.
                eventBus.removeStickyEvent(CurrentDeviceCoordinates.class);
                eventBus.post(DeleteCurrentDeviceCoordinates.INSTANCE);
            }
        }
    }

    @Override
    protected void onBind(Callback callback) {
        // The callback is told it is bound, then stored for consent forwarding, and only then does
        // the base class do its own binding.
        callback.onBound();
        mCallback = callback;
        super.onBind(callback);
    }

    @Override
    public void onNavCloudConsentAccepted() {
        if (mCallback != null) {
            mCallback.onNavCloudAuthenticatedSessionStarted();
        }
    }
}
