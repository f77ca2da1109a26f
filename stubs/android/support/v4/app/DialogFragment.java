// Stand-in for android.support.v4.app.DialogFragment (Android support library v4): a fragment shown as a Dialog,
// the dialog following the fragment's lifecycle; dismissing the dialog removes the fragment.
package android.support.v4.app;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;

/**
 * Builds its Dialog when the inflater is requested, then shows, hides and dismisses it as the
 * fragment's state moves.
 */
public class DialogFragment extends Fragment {

    private Dialog mDialog;
    private boolean mCancelable = true;
    private boolean mDismissed;

    public void show(FragmentManager manager, String tag) {
        mDismissed = false;
        manager.beginTransaction().add(this, tag).commit();
    }

    public void dismiss() {
        if (mDismissed) {
            return;
        }
        mDismissed = true;
        if (mDialog != null) {
            mDialog.dismiss();
        }
        if (getFragmentManager() != null) {
            // Removal always allows state loss here; the library's dismiss uses a plain commit.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    public void setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        if (mDialog != null) {
            mDialog.setCancelable(cancelable);
        }
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity());
    }

    @Override
    LayoutInflater getLayoutInflater(Bundle savedInstanceState) {
        mDialog = onCreateDialog(savedInstanceState);
        mDialog.setCancelable(mCancelable);
        mDialog.setOnDismissListener(d -> dismiss());
        return LayoutInflater.from(mDialog.getContext());
    }

    @Override
    void onStateReached(int state, boolean up) {
        if (mDialog == null) {
            return;
        }
        if (up && state == ACTIVITY_CREATED && getView() != null) {
            mDialog.setContentView(getView());
        } else if (up && state == STARTED) {
            mDialog.show();
        } else if (!up && state == ACTIVITY_CREATED) {
            mDialog.hide();
        } else if (!up && state == CREATED) {
            Dialog dialog = mDialog;
            mDialog = null;
            mDismissed = true;
            dialog.dismiss();
        }
    }
}
