// Stand-in for android.support.v4.app.LoaderManager (Android support library v4): the loaders of a fragment,
// started and stopped with it; each result goes to the loader's callbacks.
package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.SparseArray;

public class LoaderManager {

    public interface LoaderCallbacks<D> {
        Loader<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(Loader<D> loader, D data);

        void onLoaderReset(Loader<D> loader);
    }

    private static final class LoaderInfo<D> implements Loader.OnLoadCompleteListener<D> {
        LoaderCallbacks<D> mCallbacks;
        Loader<D> mLoader;
        boolean mHaveData;
        D mData;

        @Override
        public void onLoadComplete(Loader<D> loader, D data) {
            // Passes on every result, even the same object again; the support library skips a
            // result identical to the last.
            mData = data;
            mHaveData = true;
            mCallbacks.onLoadFinished(loader, data);
        }
    }

    private final SparseArray<LoaderInfo<?>> mLoaders = new SparseArray<>();
    private boolean mStarted;

    LoaderManager(boolean started) {
        mStarted = started;
    }

    @SuppressWarnings("unchecked")
    public <D> Loader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callback) {
        LoaderInfo<D> info = (LoaderInfo<D>) mLoaders.get(id);
        if (info == null) {
            info = new LoaderInfo<>();
            info.mCallbacks = callback;
            info.mLoader = callback.onCreateLoader(id, args);
            info.mLoader.registerListener(id, info);
            mLoaders.put(id, info);
            if (mStarted) {
                info.mLoader.startLoading();
            }
        } else {
            info.mCallbacks = callback;
            if (info.mHaveData && mStarted) {
                callback.onLoadFinished(info.mLoader, info.mData);
            }
        }
        return info.mLoader;
    }

    void doStart() {
        mStarted = true;
        for (int i = 0; i < mLoaders.size(); i++) {
            mLoaders.valueAt(i).mLoader.startLoading();
        }
    }

    void doStop() {
        mStarted = false;
        for (int i = 0; i < mLoaders.size(); i++) {
            mLoaders.valueAt(i).mLoader.stopLoading();
        }
    }
}
