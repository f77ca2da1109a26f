// Stand-in for android.support.v4.app.Fragment (Android support library v4): a piece of a screen with its own view
// and lifecycle, hosted by a FragmentActivity through a FragmentManager, which drives the lifecycle calls below.
package android.support.v4.app;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Keeps an int state that moveToState walks one step at a time, calling the matching callback,
 * marking the Lifecycle, running the loader manager at start and stop, and passing each step to
 * the child manager, which follows after the parent going up and before it going down.
 */
public class Fragment implements LifecycleOwner {

    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int ACTIVITY_CREATED = 2;
    static final int STARTED = 3;
    static final int RESUMED = 4;

    int mState = INITIALIZING;
    FragmentActivity mActivity;
    FragmentManager mFragmentManager;
    FragmentManager mChildFragmentManager;
    Fragment mParentFragment;
    int mContainerId;
    String mTag;
    View mView;
    ViewGroup mContainer;
    private Bundle mArguments;
    private LoaderManager mLoaderManager;
    private final Lifecycle mLifecycle = new Lifecycle();

    @Override
    public Lifecycle getLifecycle() {
        return mLifecycle;
    }

    public void setArguments(Bundle args) {
        mArguments = args;
    }

    public final Bundle getArguments() {
        return mArguments;
    }

    public final FragmentActivity getActivity() {
        return mActivity;
    }

    public Context getContext() {
        return mActivity;
    }

    public final Resources getResources() {
        if (mActivity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }
        return mActivity.getResources();
    }

    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    public final String getString(int resId, Object... formatArgs) {
        return getResources().getString(resId, formatArgs);
    }

    public final FragmentManager getFragmentManager() {
        return mFragmentManager;
    }

    public final FragmentManager getChildFragmentManager() {
        if (mChildFragmentManager == null) {
            mChildFragmentManager = new FragmentManager(mActivity, this);
            mChildFragmentManager.dispatchState(mState);
        }
        return mChildFragmentManager;
    }

    public final boolean isResumed() {
        return mState >= RESUMED;
    }

    public View getView() {
        return mView;
    }

    public LoaderManager getLoaderManager() {
        if (mLoaderManager == null) {
            mLoaderManager = new LoaderManager(mState >= STARTED);
        }
        return mLoaderManager;
    }

    public void startActivity(Intent intent) {
        // Without an attached activity this throws NullPointerException, where the library throws
        // IllegalStateException.
        mActivity.startActivity(intent);
    }

    public final void requestPermissions(String[] permissions, int requestCode) {
        // Same here: unattached, the library throws IllegalStateException rather than
        // NullPointerException.
        mActivity.requestPermissionsFromFragment(this, permissions, requestCode);
    }

    public boolean shouldShowRequestPermissionRationale(String permission) {
        return mActivity != null && mActivity.shouldShowRequestPermissionRationale(permission);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onAttach(Context context) {
        if (context instanceof Activity) {
            onAttach((Activity) context);
        }
    }

    @Deprecated
    public void onAttach(Activity activity) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    public void onLowMemory() {
    }

    LayoutInflater getLayoutInflater(Bundle savedInstanceState) {
        return LayoutInflater.from(mActivity);
    }

    /** Moves this fragment up or down to newState, making and dropping its view; its children follow it. */
    void moveToState(int newState) {
        while (mState < newState) {
            switch (mState) {
                case INITIALIZING:
                    mActivity = mFragmentManager.host();
                    mParentFragment = mFragmentManager.mParent;
                    onAttach((Context) mActivity);
                    // Every callback here gets a null Bundle, so no saved state comes back, unlike
                    // the library, which passes the state saved before recreation.
                    onCreate(null);
                    mLifecycle.markState(Lifecycle.State.CREATED);
                    mState = CREATED;
                    break;
                case CREATED:
                    createView();
                    onActivityCreated(null);
                    mState = ACTIVITY_CREATED;
                    break;
                case ACTIVITY_CREATED:
                    onStart();
                    mLifecycle.markState(Lifecycle.State.STARTED);
                    mState = STARTED;
                    if (mLoaderManager != null) {
                        mLoaderManager.doStart();
                    }
                    break;
                default:
                    onResume();
                    mLifecycle.markState(Lifecycle.State.RESUMED);
                    mState = RESUMED;
                    break;
            }
            onStateReached(mState, true);
            if (mChildFragmentManager != null) {
                mChildFragmentManager.dispatchState(mState);
            }
        }
        while (mState > newState) {
            if (mChildFragmentManager != null) {
                mChildFragmentManager.dispatchState(mState - 1);
            }
            switch (mState) {
                case RESUMED:
                    onPause();
                    mLifecycle.markState(Lifecycle.State.STARTED);
                    mState = STARTED;
                    break;
                case STARTED:
                    onStop();
                    mLifecycle.markState(Lifecycle.State.CREATED);
                    mState = ACTIVITY_CREATED;
                    if (mLoaderManager != null) {
                        mLoaderManager.doStop();
                    }
                    break;
                case ACTIVITY_CREATED:
                    onDestroyView();
                    if (mView != null && mContainer != null) {
                        mContainer.removeView(mView);
                    }
                    mView = null;
                    mContainer = null;
                    mState = CREATED;
                    break;
                default:
                    onDestroy();
                    mLifecycle.markState(Lifecycle.State.DESTROYED);
                    onDetach();
                    mActivity = null;
                    mState = INITIALIZING;
                    break;
            }
            onStateReached(mState, false);
        }
    }

    /** Called after each step of moveToState (for DialogFragment). */
    void onStateReached(int state, boolean up) {
    }

    private void createView() {
        if (mContainerId != 0) {
            View root = mParentFragment != null ? mParentFragment.getView() : mActivity.getWindow().getDecorView();
            View found = root == null ? null : root.findViewById(mContainerId);
            if (!(found instanceof ViewGroup)) {
                throw new IllegalArgumentException("No view found for id 0x" + Integer.toHexString(mContainerId)
                        + " for fragment " + this);
            }
            mContainer = (ViewGroup) found;
        }
        mView = onCreateView(getLayoutInflater(null), mContainer, null);
        if (mView != null && mContainer != null) {
            mContainer.addView(mView);
        }
    }
}
