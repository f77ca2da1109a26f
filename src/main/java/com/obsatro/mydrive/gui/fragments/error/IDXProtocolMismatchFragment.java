/*
 * Inflates the protocol-mismatch error layout and wires its action button. A tap does nothing but
 * report a dismissal to the inherited mDismissibleListener, so the listener decides what happens
 * next.
 */
package com.obsatro.mydrive.gui.fragments.error;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obsatro.aivi.idxproxy.R;

public class IDXProtocolMismatchFragment extends ErrorBaseFragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(
                R.layout.error_idx_protocol_mismatch_layout, container, false);
        // The cast assumes the layout's error_btn_action view is a Button; any other view type
        // makes onCreateView throw ClassCastException.
        setActionButtonListener((Button) rootView.findViewById(R.id.error_btn_action));
        return rootView;
    }

    @Override
    protected void setActionButtonListener(Button aButton) {
        aButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDismissibleListener.onDismissAction();
            }
        });
    }
}
