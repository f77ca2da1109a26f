/*
 * Callbacks a host activity provides so that pairing fragments can report a result code and
 * register or unregister the pair-timeout receiver through it.
 */
package com.obsatro.mydrive.gui.fragments.tlspairing;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

public interface PairConnectListener {

    void showDoneFragment(int resultCode);

    void registerPairTimeOutReceiver(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter);

    void unregisterTimeOutReceiver(BroadcastReceiver broadcastReceiver);
}
