// Stand-in for android.support.v4.content.LocalBroadcastManager (Android support library v4): broadcasts within
// the process, to the receivers registered here whose filter matches the intent.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

    private static LocalBroadcastManager sInstance;

    private final Context mAppContext;
    private final List<BroadcastReceiver> mReceivers = new ArrayList<>();
    private final List<IntentFilter> mFilters = new ArrayList<>();

    private LocalBroadcastManager(Context context) {
        mAppContext = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        mReceivers.add(receiver);
        mFilters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = mReceivers.size() - 1; i >= 0; i--) {
            if (mReceivers.get(i) == receiver) {
                mReceivers.remove(i);
                mFilters.remove(i);
            }
        }
    }

    /** Delivers the intent now, on this thread, to every matching receiver; false when none matched. */
    public boolean sendBroadcastSync(Intent intent) {
        // The support library's sendBroadcastSync returns nothing, and it delivers every broadcast
        // still pending, not only this one; this stub returns whether any receiver matched and
        // delivers just this intent.
        List<BroadcastReceiver> matching = new ArrayList<>();
        synchronized (this) {
            for (int i = 0; i < mReceivers.size(); i++) {
                if (mFilters.get(i).match(intent.getAction(), intent.resolveTypeIfNeeded(mAppContext.getContentResolver()),
                        intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    matching.add(mReceivers.get(i));
                }
            }
        }
        for (BroadcastReceiver receiver : matching) {
            receiver.onReceive(mAppContext, intent);
        }
        return !matching.isEmpty();
    }
}
