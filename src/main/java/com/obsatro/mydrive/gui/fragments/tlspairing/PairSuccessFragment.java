/*
 * Inflates the pairing success layout and passes its PairResultLinearLayout to the inherited
 * setFinalizePairingButtonAction before returning the view.
 */
package com.obsatro.mydrive.gui.fragments.tlspairing;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obsatro.mydrive.R;

public class PairSuccessFragment extends PairDoneFragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the view later.
        View view = inflater.inflate(R.layout.pair_result_success, container, false);
        PairResultLinearLayout pairResultLinearLayout = (PairResultLinearLayout) view.findViewById(R.id.pair_result_view);
        setFinalizePairingButtonAction(pairResultLinearLayout);
        return view;
    }
}
