/*
 * Decides drawer badges by asking IDXProtocolVersionChecker for a protocol match in the adapter's
 * context; row binding is inherited.
 */
package com.obsatro.mydrive.gui.drawer;

import android.content.Context;

import com.obsatro.commons.events.IDXProtocolVersionChecker;

public class DrawerAdapter extends DrawerAdapterBase {
    public DrawerAdapter(Context context, int layoutResourceId, DrawerMenuEntry[] data) {
        super(context, layoutResourceId, data);
    }

    @Override
    protected boolean shouldDisplayBadge() {
        return IDXProtocolVersionChecker.getIdxProtocolMatch(getContext());
    }
}
