/*
 * Checks that models on the shared StickyEventBus hand their current state to anyone who registers
 * later, and keep sending later changes. The first test drives UserModel through a
 * default-preferences flag and reads it back through a bound UserLoginStateModel. The second
 * drives ConnectedModel through FakeDevice's subscriber, and PndConnectionModel through the link
 * and UserPreferences. It records what NotificationViewModel shows and what PndConnectionState
 * events a late subscriber sees. Each test clears the bus registry first, then idles the main
 * looper after each change before asserting.
 */
package com.obsatro.mydrive.commons.models;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.obsatro.mydrive.applink.datamodel.ConnectedModel;
import com.obsatro.mydrive.applink.notification.NotificationViewModel;
import com.obsatro.mydrive.commons.data.UserPreferences;
import com.obsatro.mydrive.communication.interfaces.CommunicationDevice;
import com.obsatro.mydrive.tomtomservices.datamodel.UserModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.sylevia.commons.eventbus.StickyEventBusRegistry;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Data models and view models on the shared StickyEventBus get the current state when they register. */
@RunWith(RobolectricTestRunner.class)
public class ModelCurrentStateTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshBus() {
        // The registry is shared and keeps sticky events, so it is cleared so that no model state
        // from an earlier test reaches this one.
        StickyEventBusRegistry.clear();
    }

    @Test
    public void viewModelBoundAfterTheModelGetsItsCurrentStateAndLaterChanges() {
        // The flag is set before the model is prepared, so the view model must get it as the
        // current state, not as a change.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_navcloud_logged_in", true).commit();
        final UserModel userModel = new UserModel(context);
        userModel.prepare();

        final List<Boolean> loggedIn = new ArrayList<>();
        final UserLoginStateModel viewModel = new UserLoginStateModel();
        viewModel.bind(new UserLoginStateModel.Callback() {
            @Override
            public void onBound() {
            }

            @Override
            public void onUserLoginStateChanged(final boolean state) {
                loggedIn.add(state);
            }
        });
        // Callbacks reach the view model through the main looper, so nothing arrives until it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(true), loggedIn);

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_navcloud_logged_in", false).commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(true, false), loggedIn);
        viewModel.unbind();
        userModel.shutdown();
    }

    @Test
    public void pndConnectionFollowsTheLinkAndTheUserPreferences() {
        final FakeDevice device = new FakeDevice();
        final List<String> shown = new ArrayList<>();
        final NotificationViewModel notification = new NotificationViewModel();
        notification.bind(new NotificationViewModel.Callback() {
            @Override
            public void onBound() {
            }

            @Override
            public void displayConnected(final String deviceModel) {
                shown.add("connected " + deviceModel);
            }

            @Override
            public void removeNotification() {
                shown.add("removed");
            }
        });
        final ConnectedModel connectedModel = new ConnectedModel(context, device);
        connectedModel.prepare();
        final PndConnectionModel pndModel = new PndConnectionModel(context);
        pndModel.prepare();

        // Opening the link makes ConnectedModel post its state; NotificationViewModel shows the
        // device model as connected.
        device.subscriber.connectionOpened(); // ConnectedModel posts, PndConnectionModel gets ready
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("connected GO"), shown);

        final StateRecorder recorder = new StateRecorder();
        // Registering on the bus delivers the sticky current state right away, with no looper idle
        // needed.
        pndModel.getEventBus().register(recorder); // gets the current state at once
        assertEquals(Arrays.asList("ENABLED_CONNECTED"), recorder.states);

        // a change of the connectivity type reaches the model through UserPreferences' listeners
        UserPreferences.getInstance(context).setConnectivityType(UserPreferences.ConnectivityType.BLUETOOTH);
        // One change of connectivity type adds one state event at once; setting the same type
        // again adds none.
        assertEquals(2, recorder.states.size());
        UserPreferences.getInstance(context).setConnectivityType(UserPreferences.ConnectivityType.BLUETOOTH);
        assertEquals(2, recorder.states.size());

        device.subscriber.connectionClosed();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the link moves the PND state to ENABLED_NOT_CONNECTED and removes the
        // notification.
        assertEquals(Arrays.asList("ENABLED_CONNECTED", "ENABLED_CONNECTED", "ENABLED_NOT_CONNECTED"),
                recorder.states);
        assertEquals(Arrays.asList("connected GO", "removed"), shown);
        pndModel.getEventBus().unregister(recorder);
        pndModel.shutdown();
        connectedModel.shutdown();
        notification.unbind();
    }

    public static class StateRecorder {
        /**
         * Records state names in arrival order, so the assertions check both count and order.
         */
        final List<String> states = new ArrayList<>();

        @com.google.common.eventbus.Subscribe
        public void onState(final com.obsatro.mydrive.commons.events.PndConnectionState state) {
            states.add(state.getState().name());
        }
    }

    private static class FakeDevice implements CommunicationDevice {
        /**
         * Keeps the subscription the model passes in, so the test can fire connectionOpened and
         * connectionClosed itself.
         */
        CommunicationSubscription subscriber;

        @Override public void open() { }
        @Override public void disconnect() { }
        @Override public void close() { }
        @Override public void subscribe(final CommunicationSubscription s) { subscriber = s; }
        @Override public void unsubscribe(final CommunicationSubscription s) { }
        @Override public void write(final byte[] data) { }
    }
}
