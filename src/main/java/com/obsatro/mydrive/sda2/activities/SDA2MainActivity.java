/*
 * Runs the main screen for the car link: it starts and binds ApplinkService, then shows one of a
 * no-car view, a car-connected view, a connecting popup or a connection-failed popup. Which view
 * appears depends on mIsServiceConnected, which only ConnectedState events from the model event
 * bus set, since the service callbacks do nothing. The show methods record the shown view in
 * mPreviousCarConnectionState, and the dismiss methods read it to decide which popup to animate
 * away, so each show method that dismisses must do so before overwriting that state. A separate
 * internet card inside the car-connected view follows NetworkManager connectivity callbacks.
 * Listeners registered in onCreate are removed in onDestroy.
 */
package com.obsatro.mydrive.sda2.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.common.eventbus.Subscribe;
import com.obsatro.commons.NetworkManager;
import com.obsatro.mydrive.R;
import com.obsatro.mydrive.applink.ApplinkService;
import com.obsatro.mydrive.commons.data.UserPreferences;
import com.obsatro.mydrive.commons.events.ConnectedState;
import com.obsatro.mydrive.commons.events.NetworkConnectionState;
import com.obsatro.mydrive.gui.activities.OnboardingTutorialActivity;

import nl.sylevia.commons.eventbus.StickyEventBusRegistry;

public class SDA2MainActivity extends AppCompatActivity implements NetworkManager.IConnectivityChangedListener {

    private NetworkManager mNetworkManager;
    private FrameLayout mCarConnectedView;
    private FrameLayout mNoCarConnectedView;
    private FrameLayout mConnectingPopup;
    private FrameLayout mNoDeviceConnectedPopup;
    private FrameLayout mInternetConnectedCard;
    private FrameLayout mNoInternetConnectedCard;
    /**
     * Latest network state, replaced on every connectivity callback; it must be set before
     * updateNetworkCard runs, which is why onCreate assigns it first.
     */
    private NetworkConnectionState mPreviousNetworkState;
    /**
     * Written only by ConnectedState events; read when the delayed connecting check fires and by
     * showCurrentStatusView. It starts false, so if no event arrives before the check, the failed
     * popup appears.
     */
    private boolean mIsServiceConnected = false;
    private final ConnectionModelSubscriptions mSubscriptions = new ConnectionModelSubscriptions();
    /**
     * Created during construction on the main thread, so posted runnables update views on the UI
     * thread; the connecting cancel button clears every pending callback on it.
     */
    private final Handler mHandler = new Handler();
    /**
     * Null until onCreate's first show call; read to skip status refreshes while the connecting
     * sequence runs and to pick which popup to animate out.
     */
    private CarConnectionState mPreviousCarConnectionState;

    private enum CarConnectionState {
        NO_CONNECTION,
        CONNECTING,
        CONNECTION_SUCCEED,
        CONNECTION_FAILED
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sda2_main);
        // Starting the service keeps it running apart from this binding, while the bind below ties
        // it to this activity.
        startAppLink();
        bindAppLink();
        // Must come before any show method, since those dereference the view fields set here.
        setUpViews();
        // Sets the no-car view and NO_CONNECTION, which the next call replaces at once with the
        // connecting popup and a 2000 ms result check.
        showConnectFragment();
        updateViewsForApplinkConnection();
        mNetworkManager = new NetworkManager(this);
        mPreviousNetworkState = new NetworkConnectionState(mNetworkManager.isNetworkConnected());
        updateNetworkCard();
        // Registered only after the initial card is drawn, so callbacks always find
        // mPreviousNetworkState set.
        mNetworkManager.register(this);
        UserPreferences.getInstance(this).subscribeForChanges(mSubscriptions);
        // The same subscriptions object serves as the preferences listener and the event-bus
        // subscriber.
        StickyEventBusRegistry.get("ModelEventBus").register(mSubscriptions);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mNetworkManager.unregister(this);
        UserPreferences.getInstance(this).unsubscribeFromChanges(mSubscriptions);
        StickyEventBusRegistry.get("ModelEventBus").unregister(mSubscriptions);
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the connecting popup is up, the pending delayed check decides the outcome;
        // refreshing here would replace the popup early.
        if (mPreviousCarConnectionState != CarConnectionState.CONNECTING) {
            showCurrentStatusView();
        }

    }

    /**
     * This method is called when connectivity is changed no matter what is the connection type we
     * are using (WiFi/LTE)
     */
    @Override
    public void onConnectivityChanged() {
        // No comparison with the old state is made; the card is simply redrawn from the current
        // value.
        final NetworkConnectionState newState = new NetworkConnectionState(mNetworkManager.isNetworkConnected());
        mPreviousNetworkState = newState;
        updateNetworkCard();
    }

    private void setUpViews() {
        mCarConnectedView = (FrameLayout) findViewById(R.id.car_connected_view);
        mInternetConnectedCard = (FrameLayout) mCarConnectedView.findViewById(R.id.internet_connected_card);
        mNoInternetConnectedCard = (FrameLayout) mCarConnectedView.findViewById(R.id.no_internet_connected_card);
        mNoCarConnectedView = (FrameLayout) findViewById(R.id.no_car_connected_view);
        mConnectingPopup = (FrameLayout) findViewById(R.id.connecting_popup);
        mNoDeviceConnectedPopup = (FrameLayout) findViewById(R.id.no_device_connected_popup);

        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.toolbar);
        ImageButton infoBtn = (ImageButton) relativeLayout.findViewById(R.id.info_btn);
        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Animates away whichever popup is recorded before leaving; each dismiss only acts
                // if its popup is the current state.
                dismissNoDeviceConnectedPopupViewIfNeeded();
                dismissConnectingPopupViewIfNeeded();
                Intent intent = new Intent(view.getContext(), AboutThisAppActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(intent, 1);
            }
        });

        Button showMeHowBtn = (Button) mNoCarConnectedView.findViewById(R.id.btn_show_me_how);
        showMeHowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissNoDeviceConnectedPopupViewIfNeeded();
                dismissConnectingPopupViewIfNeeded();
                Intent intent = new Intent(view.getContext(), OnboardingTutorialActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(intent, 1);
            }
        });

        Button checkSettingsBtn = (Button) mNoInternetConnectedCard.findViewById(R.id.btn_check_settings);
        checkSettingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system settings screen so the user can fix connectivity.
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(intent);
            }
        });

        FrameLayout connectingInnerCard = (FrameLayout) mConnectingPopup.findViewById(R.id.connecting_card_view);
        Button connectingCancelBtn = (Button) connectingInnerCard.findViewById(R.id.btn_cancel);
        connectingCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing null removes every pending runnable, so the delayed result cannot reopen
                // a popup after cancel; it also drops any status refresh posted by
                // onConnectedChanged.
                mHandler.removeCallbacksAndMessages(null);
                dismissConnectingPopupViewIfNeeded();
                showCurrentStatusView();
            }
        });

        FrameLayout noDeviceConnectedInnerCard = (FrameLayout) mNoDeviceConnectedPopup.findViewById(R.id.no_device_connected_card_view);
        Button noDeviceConnectedCancelBtn = (Button) noDeviceConnectedInnerCard.findViewById(R.id.btn_cancel);
        noDeviceConnectedCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissNoDeviceConnectedPopupViewIfNeeded();
                showCurrentStatusView();
            }
        });

        Button noDeviceConnectedTryAgainBtn = (Button) noDeviceConnectedInnerCard.findViewById(R.id.btn_try_again);
        noDeviceConnectedTryAgainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // showConnectingFragment hides this failed popup directly without an animation,
                // then schedules a fresh 2000 ms check.
                updateViewsForApplinkConnection();
            }
        });
    }

    /**
     * The flag is read when the runnable fires, not when it is posted, so an event arriving inside
     * the delay counts: connected=true at 500 ms gives the success view at 2000 ms.
     */
    private void updateViewsForApplinkConnection() {
        // Shows the connecting UI, then the connection result after a short delay.
        showConnectingFragment();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mIsServiceConnected) {
                    showPairSuccessFragment();
                } else {
                    showPairFailedFragment();
                }
            }
        }, 2000);
    }

    private void showCurrentStatusView() {
        // Only the two base views are chosen here; the failed popup appears only from the delayed
        // check.
        if (mIsServiceConnected) {
            showPairSuccessFragment();
        } else {
            showConnectFragment();
        }
    }

    private void startAppLink() {
        startService(new Intent(this, ApplinkService.class));
    }

    private void bindAppLink() {
        // BIND_AUTO_CREATE creates the service if needed; the callbacks below do nothing, so
        // connection status reaches this screen only through ConnectedState events.
        bindService(new Intent(this, ApplinkService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindApplink() {
        unbindService(mConnection);
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // No op
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // No op
        }
    };

    private void updateNetworkCard() {
        // Exactly one of the two cards is visible at a time.
        if (mPreviousNetworkState.isConnected()) {
            mInternetConnectedCard.setVisibility(View.VISIBLE);
            mNoInternetConnectedCard.setVisibility(View.GONE);
        } else {
            mInternetConnectedCard.setVisibility(View.GONE);
            mNoInternetConnectedCard.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows {@link #mNoCarConnectedView} initially and if Connection has timed out
     * It is one of three initial views
     */
    private void showConnectFragment() {
        // Dismissals run before the state is overwritten below, because they test the previous
        // state; reversing the order would skip the exit animation.
        dismissConnectingPopupViewIfNeeded();
        dismissNoDeviceConnectedPopupViewIfNeeded();
        mNoCarConnectedView.setVisibility(View.VISIBLE);
        mCarConnectedView.setVisibility(View.GONE);
        mConnectingPopup.setVisibility(View.GONE);
        mNoDeviceConnectedPopup.setVisibility(View.GONE);
        // Recorded last so later dismiss calls see this view as the current one.
        mPreviousCarConnectionState = CarConnectionState.NO_CONNECTION;
    }

    /**
     * Shows {@link #mCarConnectedView}
     * It is one of three initial views
     */
    private void showPairSuccessFragment() {
        dismissConnectingPopupViewIfNeeded();
        dismissNoDeviceConnectedPopupViewIfNeeded();
        mNoCarConnectedView.setVisibility(View.GONE);
        mCarConnectedView.setVisibility(View.VISIBLE);
        mConnectingPopup.setVisibility(View.GONE);
        mNoDeviceConnectedPopup.setVisibility(View.GONE);
        mPreviousCarConnectionState = CarConnectionState.CONNECTION_SUCCEED;
    }

    /**
     * Shows the {@link #mNoDeviceConnectedPopup}
     */
    private void showPairFailedFragment() {
        // Unlike the base views, no dismiss is called, so the connecting popup is hidden at once
        // rather than animated.
        mNoCarConnectedView.setVisibility(View.GONE);
        mCarConnectedView.setVisibility(View.GONE);
        mConnectingPopup.setVisibility(View.GONE);
        mNoDeviceConnectedPopup.setVisibility(View.VISIBLE);
        mPreviousCarConnectionState = CarConnectionState.CONNECTION_FAILED;
    }

    /**
     * Shows {@link #mConnectingPopup}
     */
    private void showConnectingFragment() {
        mNoCarConnectedView.setVisibility(View.GONE);
        mCarConnectedView.setVisibility(View.GONE);
        mConnectingPopup.setVisibility(View.VISIBLE);
        mNoDeviceConnectedPopup.setVisibility(View.GONE);
        mPreviousCarConnectionState = CarConnectionState.CONNECTING;
    }

    private void dismissConnectingPopupViewIfNeeded() {
        if (mPreviousCarConnectionState == CarConnectionState.CONNECTING) {
            // Slides the popup down by its own height while fading to zero over 300 ms; both
            // listener paths hide it and restore full alpha so the next show starts visible.
            mConnectingPopup.animate()
                    .translationY(mConnectingPopup.getHeight())
                    .alpha(0.f)
                    .setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationCancel(Animator animation) {
                            super.onAnimationCancel(animation);
                            mConnectingPopup.setVisibility(View.GONE);
                            mConnectingPopup.setAlpha(1.f);
                            // A cancelled animation leaves the popup offset one height upward
                            // instead of at rest.
                            mConnectingPopup.setTranslationY(-mConnectingPopup.getHeight());
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mConnectingPopup.setVisibility(View.GONE);
                            mConnectingPopup.setAlpha(1.f);
                            mConnectingPopup.setTranslationY(0.f);
                        }
                    });
        }
    }

    private void dismissNoDeviceConnectedPopupViewIfNeeded() {
        // Same exit pattern as the connecting popup, keyed on CONNECTION_FAILED.
        if (mPreviousCarConnectionState == CarConnectionState.CONNECTION_FAILED) {
            mNoDeviceConnectedPopup.animate()
                    .translationY(mNoDeviceConnectedPopup.getHeight())
                    .alpha(0.f)
                    .setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationCancel(Animator animation) {
                            super.onAnimationCancel(animation);
                            mNoDeviceConnectedPopup.setVisibility(View.GONE);
                            mNoDeviceConnectedPopup.setAlpha(1.f);
                            mNoDeviceConnectedPopup.setTranslationY(-mNoDeviceConnectedPopup.getHeight());
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mNoDeviceConnectedPopup.setVisibility(View.GONE);
                            mNoDeviceConnectedPopup.setAlpha(1.f);
                            mNoDeviceConnectedPopup.setTranslationY(0.f);
                        }
                    });
        }
    }

    /**
     * Inner, non-static class so it can write the activity's fields; one instance is registered
     * with both UserPreferences and the event bus.
     */
    private class ConnectionModelSubscriptions implements UserPreferences.DataChangedListener {
        @Override
        public void dataChanged() {
        }

        @Subscribe
        public void onConnectedChanged(ConnectedState connectedState) {
            // Stored even during connecting so the pending delayed check sees the new value.
            mIsServiceConnected = connectedState.isConnected();
            if (mPreviousCarConnectionState != CarConnectionState.CONNECTING) {
                // Posted rather than run directly so the view change runs on the handler's main
                // thread; it is skipped while connecting because the delayed check will show the
                // result.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showCurrentStatusView();
                    }
                });
            }
        }
    }
}
