package com.obsatro.mydrive.customtabs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import nl.sylevia.commons.logging.Logger;

/** Opens a link in whatever browser there is when no browser offers custom tabs. */
public class CustomTabsFallback implements CustomTabActivityHelper.CustomTabFallback {
    @Override
    public void openUri(Activity activity, Uri uri) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Logger.e(e, "No browser to open " + uri);
        }
    }
}
