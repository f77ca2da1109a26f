/*
 * Supplies the tutorial base class with the screen title and four pages for connecting. Each page
 * uses the same fragment layout plus its own image, title and body text.
 */
package com.obsatro.mydrive.gui.activities;

import android.os.Bundle;

import com.obsatro.aivi.idxproxy.R;

public class HowToConnectActivity extends BaseTutorialActivityWithBluetooth
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getTitleStringResourceId()
    {
        return R.string.tt_mobile_title_howto_connect;
    }

    @Override
    protected TutorialPage[] getTutorialPages()
    {
        // A new array is built on each call, listed in page order. Only the first page uses
        // Android-specific title and body strings.
        return new TutorialPage[] {
                new TutorialPage(R.layout.tutorial_fragment, R.drawable.ic_tutorial_bt,
                        R.string.tt_mobile_button_howto_pg1_title_android, R.string.tt_mobile_button_howto_pg1_body_android),
                new TutorialPage(R.layout.tutorial_fragment, R.drawable.ic_tutorial_ttservices,
                        R.string.tt_mobile_button_howto_pg2_title, R.string.tt_mobile_button_howto_pg2_body),
                new TutorialPage(R.layout.tutorial_fragment, R.drawable.ic_tutorial_login,
                        R.string.tt_mobile_button_howto_pg3_title, R.string.tt_mobile_button_howto_pg3_body),
                new TutorialPage(R.layout.tutorial_fragment, R.drawable.ic_tutorial_help,
                        R.string.tt_mobile_button_howto_pg4_title, R.string.tt_mobile_button_howto_pg4_body)
        };
    }
}
