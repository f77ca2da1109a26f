/*
 * An empty support-library fragment with no view or behaviour of its own.
 */
package com.obsatro.mydrive.gui.fragments;

import android.support.v4.app.Fragment;

public class HelpFragment extends Fragment {

}
