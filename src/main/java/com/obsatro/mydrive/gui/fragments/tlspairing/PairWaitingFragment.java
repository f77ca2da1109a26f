/*
 * Screen shown while an accepted pairing completes. It spins an icon, tells the host that pairing
 * was accepted and listens for a pair-timeout broadcast, which makes the host show the denied
 * result. The host activity must implement both PairDoneListener (through the base class) and
 * PairConnectListener. Receiver registration follows the same flag-guarded pattern as the connect
 * screen: registered on view creation and on resume, removed on pause.
 */
package com.obsatro.mydrive.gui.fragments.tlspairing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.obsatro.commons.animation.RotateAnimation;
import com.obsatro.commons.notification.NotificationConstant;
import com.obsatro.mydrive.R;

public class PairWaitingFragment extends PairDoneFragment {

    /**
     * The same activity as the base class listener, cast to a second interface; onAttach fails
     * with ClassCastException if it lacks either one.
     */
    private PairConnectListener mPairConnectListener;
    private View mPairingSpinner;
    private boolean mPairTimeOutReceiverRegistered = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mPairConnectListener = (PairConnectListener) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pair_waiting, container, false);
        // The ImageView cast only checks the type; the field is a plain View because only
        // startAnimation is used.
        mPairingSpinner = (ImageView) view.findViewById(R.id.iv_pairing_spinner);
        mPairingSpinner.startAnimation(mRotateAnimation);
        registerPairTimeOutReceiver();
        // Called on every view creation, so a recreated view reports acceptance again.
        mPairDoneListener.acceptPairing();
        return view;
    }

    @Override
    public void onResume() {
        registerPairTimeOutReceiver();
        super.onResume();
    }

    @Override
    public void onPause() {
        unregisterPairTimeOutReceiver();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void registerPairTimeOutReceiver() {
        if (!mPairTimeOutReceiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.obsatro.mydrive.communication.notifications.PAIR_TIMEOUT");
            mPairConnectListener.registerPairTimeOutReceiver(mPairTimeoutReceiver, intentFilter);
            mPairTimeOutReceiverRegistered = true;
        }
    }

    private void unregisterPairTimeOutReceiver() {
        if (mPairTimeOutReceiverRegistered) {
            mPairConnectListener.unregisterTimeOutReceiver(mPairTimeoutReceiver);
            mPairTimeOutReceiverRegistered = false;
        }
    }

    /**
     * Field initializers run at construction, before onCreateView starts this animation.
     */
    private final Animation mRotateAnimation = RotateAnimation.generate();

    private final BroadcastReceiver mPairTimeoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only while the flag still says the receiver is registered. After onPause clears
            // it, a late delivery does not switch screens.
            if (mPairTimeOutReceiverRegistered) {
                PairWaitingFragment.this.mPairConnectListener.showDoneFragment(NotificationConstant.ACTION_PAIR_VERIFICATION_DENY);
            }
        }
    };

}
