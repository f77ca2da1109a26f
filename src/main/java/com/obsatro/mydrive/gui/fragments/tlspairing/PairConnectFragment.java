/*
 * Shows a pairing verification code taken from the fragment arguments and lets the user confirm or
 * reject it. The choice goes to the host activity as a result code. The host must implement
 * PairConnectListener; it is cast in onAttach and used both for the button results and for
 * registering a broadcast receiver. While the receiver is registered, a pair-timeout broadcast has
 * the same effect as the reject button. A flag keeps the receiver registered at most once,
 * although both onCreateView and onResume try to register it.
 */
package com.obsatro.mydrive.gui.fragments.tlspairing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obsatro.commons.notification.NotificationConstant;
import com.obsatro.mydrive.R;

public class PairConnectFragment extends Fragment {

    private PairConnectListener mPairConnectListener;
    /**
     * Stays empty when the fragment has no arguments; arguments without a "result" key replace it
     * with null.
     */
    private String mVerificationCode = "";
    /**
     * True between a successful register call and the next onPause. It turns the second register
     * attempt (onCreateView, then onResume) into a no-op.
     */
    private boolean mPairTimeOutReceiverRegistered = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement PairConnectListener;
        // every callback below depends on this field.
        this.mPairConnectListener = (PairConnectListener) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            this.mVerificationCode = arguments.getString("result");
        }
        View view = inflater.inflate(R.layout.pairing_layout, container, false);
        TextView tvVerificationCodeText = (TextView) view.findViewById(R.id.tv_pair_verification_code);
        tvVerificationCodeText.setText(this.mVerificationCode);

        Button btnPrimary = (Button) view.findViewById(R.id.btn_pair_primary);
        btnPrimary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming the code asks the host to move on with the waiting result code.
                PairConnectFragment.this.mPairConnectListener.showDoneFragment(NotificationConstant.ACTION_PAIR_VERIFICATION_WAITING);
            }
        });

        Button btnSecondary = (Button) view.findViewById(R.id.btn_pair_secondary);
        btnSecondary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PairConnectFragment.this.mPairConnectListener.showDoneFragment(NotificationConstant.ACTION_PAIR_VERIFICATION_DENY);
            }
        });
        // Registering here covers the gap before onResume; the onResume call then sees the flag
        // already set and does nothing.
        registerPairTimeOutReceiver();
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
     * Any PAIR_TIMEOUT broadcast received while registered is reported as a denial, exactly like
     * the secondary button.
     */
    public BroadcastReceiver mPairTimeoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mPairConnectListener.showDoneFragment(NotificationConstant.ACTION_PAIR_VERIFICATION_DENY);
        }
    };

}
