package com.obsatro.mydrive.commons.data;

import android.content.Context;
import android.content.res.Resources;
import android.util.Pair;

import com.obsatro.mydrive.commons.R;

/**
 * Reads where the head unit's (PND's) REST server is reached: its IPv4 host and port, from the
 * settings {@code pnd_rest_host} and {@code pnd_rest_port}.
 */
public final class PndRestConfigurationReader {

    private PndRestConfigurationReader() {
    }

    public static Pair<String, Integer> read(final Context context) {
        final Resources resources = context.getResources();
        return new Pair<>(resources.getString(R.string.pnd_rest_host),
                resources.getInteger(R.integer.pnd_rest_port));
    }
}
