package com.obsatro.mydrive.gui.fragments.error;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.Button;

public abstract class ErrorBaseFragment extends Fragment {

    /**
     * Implemented by the hosting activity and called when the user leaves an error screen.
     */
    public interface Dismissible {

        public void onDismissAction();

    }

    protected Dismissible mDismissibleListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException on attach when the activity does not implement Dismissible.
        mDismissibleListener = (Dismissible) activity;
    }

    /**
     * Sets action button handler by providing specific button listener.
     *
     * @param aButton
     *     The button that will provides specific action button handler
     */
    protected abstract void setActionButtonListener(Button aButton);

}
