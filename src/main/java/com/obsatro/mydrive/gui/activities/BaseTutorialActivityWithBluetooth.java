/*
 * Tutorial screen that keeps the Applink service bound while it is resumed, using the shared
 * connection from BaseTutorialActivity.
 */
package com.obsatro.mydrive.gui.activities;

import android.content.Context;
import android.content.Intent;

import com.obsatro.mydrive.applink.ApplinkService;

public abstract class BaseTutorialActivityWithBluetooth extends BaseTutorialActivity {

    @Override
    protected void onResume() {
        super.onResume();
        bindApplink();
    }

    //Bind to the Applink service.
    private void bindApplink() {
        Intent bindIntent = new Intent(this, ApplinkService.class);
        // BIND_AUTO_CREATE starts the service if needed; this bind is undone by unbindApplink in
        // onPause, keeping binds and unbinds paired.
        bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        unbindApplink();
        super.onPause();
    }

    private void unbindApplink() {
        unbindService(mConnection);
    }
}
