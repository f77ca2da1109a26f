// Stand-in for android.support.v4.content.AsyncTaskLoader (Android support library v4): a Loader whose
// loadInBackground runs on a worker thread; the result is delivered on the main thread.
package android.support.v4.content;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class AsyncTaskLoader<D> extends Loader<D> {

    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public AsyncTaskLoader(Context context) {
        super(context);
    }

    public abstract D loadInBackground();

    @Override
    protected void onForceLoad() {
        // Earlier loads are never cancelled here, unlike the library's.
        EXECUTOR.execute(() -> {
            final D data = loadInBackground();
            mHandler.post(() -> deliverResult(data));
        });
    }
}
