/*
 * Registers the data models and subscribes a catch-all Guava subscriber to the MODEL sticky bus,
 * which records every state posted. Broadcasts and a shadowed active network then drive the radio
 * and network states. support brings the Wi-Fi chain and a car up and then closes the car. Checks
 * rely on the state classes' equals, through contains on the recorded list. await polls that list
 * because the link states come from the chain's threads.
 */
package com.obsatro.mydrive.applink;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.google.common.eventbus.Subscribe;
import com.obsatro.mydrive.commons.EventBusNames;
import com.obsatro.mydrive.commons.events.BluetoothEnabledState;
import com.obsatro.mydrive.commons.events.ConnectedState;
import com.obsatro.mydrive.commons.events.NetworkConnectionState;
import com.obsatro.mydrive.commons.events.PndConnectionState;
import com.obsatro.mydrive.commons.events.SocksProxyPortState;
import com.obsatro.mydrive.commons.events.WifiEnabledState;
import com.obsatro.mydrive.commons.models.DataModelRegistry;
import com.obsatro.mydrive.distributedsocksserver.socks.SocksConfiguration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.sylevia.commons.eventbus.StickyEventBusRegistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The state models that screens follow, on the "ModelEventBus", as the phone's radios and the car link change. */
@RunWith(RobolectricTestRunner.class)
public class ApplinkStateModelsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ApplinkTestSupport support = new ApplinkTestSupport();
    private final DataModelRegistry models = new DataModelRegistry(context);
    /**
     * States can be added from other threads while await reads the list.
     */
    private final List<Object> states = new CopyOnWriteArrayList<>();
    private final Object screen = new Object() {
        // A parameter of type Object gets every event, because Guava's EventBus also delivers an
        // event to subscribers of its supertypes.
        @Subscribe
        public void on(final Object state) {
            states.add(state);
        }
    };

    @After
    public void tearDown() throws Exception {
        StickyEventBusRegistry.get(EventBusNames.MODEL).unregister(screen);
        support.stop();
        // Unregisters the models only after the chain has stopped.
        models.unregisterModels();
    }

    @Test
    public void modelsFollowTheRadiosTheNetworkAndTheLink() throws Exception {
        // The models are registered before the screen, so they have current states to replay at
        // the moment it subscribes.
        models.registerModels();
        StickyEventBusRegistry.get(EventBusNames.MODEL).register(screen);
        // a screen registering gets the current states at once
        assertTrue(states.contains(new BluetoothEnabledState(false)));
        assertTrue(states.contains(new PndConnectionState(PndConnectionState.ConnectionState.ENABLED_NOT_CONNECTED)));

        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        final ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is set before the broadcast so that, when the broadcast is delivered,
        // ConnectivityManager already reports Wi-Fi connected.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Delivers the three broadcasts queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(states.contains(new BluetoothEnabledState(true)));
        assertTrue(states.contains(new WifiEnabledState(true)));
        assertTrue(states.contains(new NetworkConnectionState(true)));

        // the car connects: the link is up, the head unit connected, the local proxy port known
        support.startWifiChainWithCar();
        await(new ConnectedState(true));
        await(new PndConnectionState(PndConnectionState.ConnectionState.ENABLED_CONNECTED,
                context.getString(com.obsatro.mydrive.commons.R.string.tt_mobile_title_about_tutorial)));
        // The port is read only after the chain has started.
        await(new SocksProxyPortState(support.container.getService(SocksConfiguration.class).getServerPort()));

        // the car goes
        states.clear();
        support.car.close();
        await(new ConnectedState(false));
        await(new PndConnectionState(PndConnectionState.ConnectionState.ENABLED_NOT_CONNECTED));
    }

    private void await(final Object state) throws InterruptedException {
        // Polls up to 100 × 50 ms = 5 s. The failure message lists every state seen.
        for (int i = 0; i < 100 && !states.contains(state); i++) {
            Thread.sleep(50);
        }
        assertTrue(state + " in " + states, states.contains(state));
    }
}
