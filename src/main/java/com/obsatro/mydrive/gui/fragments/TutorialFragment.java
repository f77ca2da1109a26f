/*
 * Shows one tutorial page. newInstance copies a TutorialPage's resource ids and button flag into
 * arguments, and onCreateView inflates the page's own layout and fills it from them. Keeping the
 * data in arguments lets the framework rebuild the page after recreation.
 */
package com.obsatro.mydrive.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsatro.aivi.idxproxy.R;
import com.obsatro.mydrive.gui.activities.BaseTutorialActivity;

public class TutorialFragment extends Fragment {


    /**
     * Each key must match between newInstance and onCreateView.
     */
    private static final String TITLE_KEY = "title";
    private static final String BODY_KEY = "body";
    private static final String IMAGE_KEY = "img";
    private static final String LAYOUT_KEY = "layout";
    private static final String SUBTITLE_KEY = "subtitle";
    private static final String BUTTON_KEY = "button";

    public static TutorialFragment newInstance(BaseTutorialActivity.TutorialPage tutorialPage) {

        TutorialFragment frag = new TutorialFragment();
        Bundle args = new Bundle();
        args.putInt(TITLE_KEY, tutorialPage.titleResourceId);
        args.putInt(BODY_KEY, tutorialPage.bodyResourceId);
        args.putInt(IMAGE_KEY, tutorialPage.imageResourceId);
        args.putInt(LAYOUT_KEY, tutorialPage.layoutResourceId);
        args.putInt(SUBTITLE_KEY, tutorialPage.subtitleResourceId);
        args.putBoolean(BUTTON_KEY, tutorialPage.showGetStartedButton);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each page chooses its own layout, but every layout must contain all the ids looked up
        // below, or the lookups return null.
        View result = inflater.inflate(getArguments().getInt(LAYOUT_KEY), container, false);
        TextView title = (TextView) result.findViewById(R.id.tt_tutorial_page_title);
        // setText(int) treats the value as a string resource id. A missing or 0 id makes the
        // framework throw a resource-not-found exception, and the same holds for body and
        // subtitle.
        title.setText(getArguments().getInt(TITLE_KEY));
        TextView body = (TextView) result.findViewById(R.id.tt_tutorial_page_body);
        body.setText(getArguments().getInt(BODY_KEY));
        TextView subtitle = (TextView) result.findViewById(R.id.tt_tutorial_page_subtitle);
        subtitle.setText(getArguments().getInt(SUBTITLE_KEY));
        ImageView icon = (ImageView) result.findViewById(R.id.tt_tutorial_page_icon);
        icon.setImageResource(getArguments().getInt(IMAGE_KEY));
        Button button = (Button) result.findViewById(R.id.get_started_btn);
        // The get-started button is shown only on pages that ask for it, and is fully removed from
        // the layout otherwise.
        if (getArguments().getBoolean(BUTTON_KEY)) {
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
        return result;
    }
}
