// Stand-in for android.support.v4.content.Loader (Android support library v4): loads data for a LoaderManager and
// delivers it to the listener while started.
package android.support.v4.content;

import android.content.Context;

public class Loader<D> {

    public interface OnLoadCompleteListener<D> {
        void onLoadComplete(Loader<D> loader, D data);
    }

    private final Context mContext;
    private OnLoadCompleteListener<D> mListener;
    private int mId;
    private boolean mStarted;

    public Loader(Context context) {
        mContext = context.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }

    public int getId() {
        return mId;
    }

    public void registerListener(int id, OnLoadCompleteListener<D> listener) {
        mId = id;
        mListener = listener;
    }

    public final void startLoading() {
        mStarted = true;
        onStartLoading();
    }

    public void stopLoading() {
        mStarted = false;
        onStopLoading();
    }

    public void forceLoad() {
        onForceLoad();
    }

    public void deliverResult(D data) {
        // Drops results while stopped; the library's deliverResult does not check this.
        if (mListener != null && mStarted) {
            mListener.onLoadComplete(this, data);
        }
    }

    protected void onStartLoading() {
    }

    protected void onStopLoading() {
    }

    protected void onForceLoad() {
    }
}
