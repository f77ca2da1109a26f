package com.obsatro.mydrive.gui.fragments.about;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsatro.mydrive.R;
import com.obsatro.mydrive.commons.ActionBarController;

import nl.sylevia.commons.resources.RawResourceReader;

/**
 * Displays a document with all the Open Source Software and their licenses.
 */
public class OpenSourceSoftwareFragment extends Fragment {
    private ActionBarController mActionBarController;

    /**
     * Called when a fragment is first attached to its context.
     * onCreate(Bundle) will be called after this.
     *
     * @param activity the Activity that implements ActionBarController
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // A host activity without ActionBarController fails here with a message naming it.
            mActionBarController = (ActionBarController) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ActionBarController");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View fragmentView = inflater.inflate(R.layout.oss_fragment, container, false);
        // The title is set on every view creation, so returning through the back stack restores
        // it.
        mActionBarController.setTitle(getResources().getString(R.string.tt_mobile_opensource));

        final TextView openSourceText = (TextView) fragmentView.findViewById(R.id.open_source_text);
        // The raw resource is HTML, read into one string on the UI thread whenever the view is
        // created, and rendered by Html.fromHtml, which supports only a subset of tags.
        openSourceText.setText(Html.fromHtml(RawResourceReader.readRawResourceToString(getActivity(), R.raw.open_source)));

        return fragmentView;
    }
}
