/*
 * Supplies the title and the three tutorial pages that the base tutorial screen shows in its
 * pager; the layout, action bar and paging all come from BaseTutorialActivity.
 */
package com.obsatro.mydrive.gui.activities;

import android.os.Bundle;

import com.obsatro.mydrive.R;

public class AboutGoActivity extends BaseTutorialActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getTitleStringResourceId() {
        return R.string.tt_mobile_title_about_tutorial;
    }

    /**
     * Each page uses the four-argument constructor, so its subtitle repeats the title and no
     * get-started button is shown; the order of this array is the swipe order in the pager.
     */
    @Override
    protected TutorialPage[] getTutorialPages() {
        return new TutorialPage[]{
                new TutorialPage(R.layout.tutorial_fragment,
                                 R.drawable.ic_marketing_newgo,
                        R.string.tt_mobile_button_about_pg1_title,
                        R.string.tt_mobile_button_about_pg1_body
                ),
                new TutorialPage(R.layout.tutorial_fragment_scaled_image,
                                 R.drawable.nav4_go50_04c_xsmall,
                                 R.string.tt_mobile_button_about_pg2_title,
                                 R.string.tt_mobile_button_about_pg2_body
                ),
                new TutorialPage(R.layout.tutorial_fragment,
                        R.drawable.ic_tutorial_help,
                        R.string.tt_mobile_button_about_pg13_title,
                        R.string.tt_mobile_button_about_pg13_body
                )
        };
    }
}
