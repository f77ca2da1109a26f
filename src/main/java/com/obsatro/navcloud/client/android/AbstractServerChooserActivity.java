package com.obsatro.navcloud.client.android;

import android.app.Activity;
import android.content.Intent;

import com.google.common.base.Preconditions;
import com.obsatro.navcloud.client.NavCloudServer;

import java.io.Serializable;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A base class for activities that choose a server for {@code NavCloudClient} to work with.
 * <p>
 * Concrete activities call {@link #finish(NavCloudServer)} when a server has been chosen.
 */
@ParametersAreNonnullByDefault
public abstract class AbstractServerChooserActivity extends Activity {

    /**
     * Represents the {@link NavCloudServer} chosen by the user.
     */
    public static final String EXTRA_SERVER = "server";
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractServerChooserActivity.class);

    /**
     * Builds an {@link Intent} that contains the specified server.
     *
     * @param server The server to store in the {@code Intent}; must not be {@code null}.
     * @return An {@code Intent}. This is never {@code null}.
     */
    private static Intent buildResultIntent(final NavCloudServer server) {
        final Intent result = new Intent();
        // Stored as a Serializable extra under EXTRA_SERVER; getServer reads it back from the same
        // key.
        result.putExtra(EXTRA_SERVER, server);
        return result;
    }

    /**
     * Extracts a {@link NavCloudServer} instance from an {@link Intent} previously set by a
     * server chooser activity.
     *
     * @param intent The {@code Intent}; must not be {@code null}.
     * @return The {@code NavCloudServer}, or {@code null} if the {@code Intent} does not contain
     *         one.
     */
    public static NavCloudServer getServer(final Intent intent) {
        Preconditions.checkNotNull(intent);
        final Serializable extra = intent.getSerializableExtra(EXTRA_SERVER);
        // An absent extra or one of another type yields null rather than a ClassCastException.
        return extra instanceof NavCloudServer ? (NavCloudServer) extra : null;
    }

    /**
     * Sets RESULT_OK with the server in the result Intent before finishing, so the calling
     * activity can read it with getServer.
     */
    protected final void finish(final NavCloudServer server) {
        Preconditions.checkNotNull(server);
        LOGGER.debug("Server choice: {}", server);
        Intent serverIntent = buildResultIntent(server);
        setResult(Activity.RESULT_OK, serverIntent);
        finish();
    }

}
