/*
 * Shows the internet-not-connected card by inflating one fixed layout, without any state or logic.
 */
package com.obsatro.mydrive.sda2.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obsatro.mydrive.R;

public class SDA2InternetNotConnectedCard extends Fragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The false argument avoids attaching twice, since the fragment manager attaches the
        // returned view.
        final View view = inflater.inflate(R.layout.fragment_internet_not_connected_card, container, false);

        return view;
    }

}
