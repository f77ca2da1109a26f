/*
 * Shows the car-connected screen by inflating one fixed layout, with no state or logic of its own.
 */
package com.obsatro.mydrive.sda2.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obsatro.mydrive.R;

//CHECKSTYLE:OFF
public class SDA2CarConnectedView extends Fragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the fragment manager, which adds it to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_car_connected, container, false);

        return view;
    }

}
