/*
 * Base for the pairing result screens. It casts the host activity to PairDoneListener on attach
 * and gives subclasses a helper that wires a result layout's button to start the application.
 * Subclasses call acceptPairing or denyPairing themselves when they create their views.
 */
package com.obsatro.mydrive.gui.fragments.tlspairing;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

public abstract class PairDoneFragment extends Fragment {

    protected PairDoneListener mPairDoneListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host does not implement PairDoneListener; subclasses
        // use this field in onCreateView, which runs after attach.
        this.mPairDoneListener = (PairDoneListener) activity;
    }

    protected void setFinalizePairingButtonAction(PairResultLinearLayout pairResultLinearLayout) {
        pairResultLinearLayout.setActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PairDoneFragment.this.mPairDoneListener.startApplication();
            }
        });
    }

    public interface PairDoneListener {

        void acceptPairing();

        void denyPairing();

        void startApplication();
    }

}
