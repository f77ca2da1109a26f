package com.obsatro.mydrive.applink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

/**
 * Broadcast receiver that starts Applink when the start conditions are met.
 */
@Log(tag = "ApplinkServiceBroadcastReceiver")
public class ApplinkServiceBroadcastReceiver extends BroadcastReceiver {

    /**
     * Set in onReceive before the checker starts. In ONESHOT mode the callbacks fire inside
     * start(), so they always see the current context.
     */
    private Context mContext;

    private final ApplinkServiceLifecycleConditionChecker.BuildChainPreconditionsCallback mCallback = new ApplinkServiceLifecycleConditionChecker.BuildChainPreconditionsCallback() {
        @Override
        public void shouldStopApplink() {
            // Conditions not met, so this broadcast receiver is done now
            Logger.v("Conditions not met, not starting applink");
        }

        @Override
        public void shouldStartApplink() {
            // Conditions met, so start service, and then this broadcast receiver is done.
            Logger.v("Conditions met, now starting applink");
            // Only starts the service. The service then runs its own long-running checker, which
            // decides whether to build a chain.
            mContext.startService(new Intent(mContext, ApplinkService.class));
        }

        @Override
        public void shouldDisplayNotification() {
            // Conditions met, so start service, and then this broadcast receiver is done.
            Logger.v("Conditions met, now starting applink");
            // Starts the service as well, so that it can show the connected notification.
            mContext.startService(new Intent(mContext, ApplinkService.class));
        }

        @Override
        public void shouldNotDisplayNotification() {
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.v("Received broadcast " + intent.getAction());

        // Create ApplinkServiceLifecycleConditionChecker in order to have the go/ no-go conditions.
        mContext = context;
        // In ONESHOT mode this checks the conditions once, registers no system receivers and
        // cancels itself at the end of start().
        new ApplinkServiceLifecycleConditionChecker(context, mCallback, ApplinkServiceLifecycleConditionChecker.Mode.ONESHOT).start();
    }
}
