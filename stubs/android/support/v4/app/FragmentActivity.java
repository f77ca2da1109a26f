// Stand-in for android.support.v4.app.FragmentActivity (Android support library v4): an Activity that hosts
// support fragments: its FragmentManager follows the activity's lifecycle, Back pops the fragment back stack, and
// permission results reach the fragment that asked.
package android.support.v4.app;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Drives its fragment manager from activity callbacks and routes permission results by a packed
 * index.
 */
public class FragmentActivity extends Activity {

    private final FragmentManager mFragments = new FragmentManager(this, null);
    private final Map<Integer, Fragment> mPermissionRequests = new HashMap<>();
    private int mNextRequestIndex = 1;

    public FragmentManager getSupportFragmentManager() {
        return mFragments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragments.dispatchState(Fragment.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mFragments.dispatchState(Fragment.ACTIVITY_CREATED);
        mFragments.dispatchState(Fragment.STARTED);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        mFragments.dispatchState(Fragment.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mFragments.dispatchState(Fragment.STARTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mFragments.dispatchState(Fragment.ACTIVITY_CREATED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFragments.dispatchState(Fragment.INITIALIZING);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Fragments write to fresh Bundles that are dropped, so outState gets no fragment state,
        // unlike the library.
        mFragments.dispatch(f -> f.onSaveInstanceState(new Bundle()));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mFragments.dispatch(Fragment::onLowMemory);
    }

    @Override
    public void onBackPressed() {
        if (!mFragments.popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    void requestPermissionsFromFragment(Fragment fragment, String[] permissions, int requestCode) {
        int index = mNextRequestIndex++;
        mPermissionRequests.put(index, fragment);
        // Wider codes are cut silently; the library throws IllegalArgumentException.
        requestPermissions(permissions, (index << 16) | (requestCode & 0xffff));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Fragment fragment = mPermissionRequests.remove(requestCode >> 16);
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode & 0xffff, permissions, grantResults);
        }
    }
}
