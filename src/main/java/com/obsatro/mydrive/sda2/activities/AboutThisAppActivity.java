/*
 * Shows the about screen: a title with a version label, a back button, and three list rows that
 * each open GeneralInformationActivity. onCreate fills the version text and hooks up the back
 * button, then passes the about fragment view to three setup methods. Each setup method makes an
 * included row visible, sets its title and, on click, starts the detail screen. The row passes a
 * type constant under GeneralInformationActivity.INTENT_KEY, which that screen reads to pick the
 * content to show.
 */
package com.obsatro.mydrive.sda2.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsatro.mydrive.R;

public class AboutThisAppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_this_app);
        // The version label and all three rows are looked up inside this fragment view rather than
        // the whole window, so its layout must contain them.
        View fragmentView = findViewById(R.id.about_fragment);
        TextView versionTextView = (TextView) fragmentView.findViewById(R.id.tv_about_version);
        // Appends the fixed version text to the localized prefix; the leading space in the suffix
        // separates the two.
        String versionText = getString(R.string.tt_sda2_about_page_version_title_prefix)
                + " 1.0.3.4a198bfb";
        versionTextView.setText(versionText);
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.about_toolbar);
        ImageButton backBtn = (ImageButton) relativeLayout.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts like the system back key, which finishes this activity and returns to the
                // screen that opened it.
                onBackPressed();
            }
        });

        setupOpenSourceSoftwareButton(fragmentView);
        setupCopyrightButton(fragmentView);
        setupEULAButton(fragmentView);
    }

    private void setupOpenSourceSoftwareButton(View fragmentView) {
        View ossInclude = fragmentView.findViewById(R.id.incl_about_oss);
        // Each row is made visible here, so the layout can keep it hidden until it is set up. All
        // three rows reuse one item layout, whose title is found by tv_item.
        ossInclude.setVisibility(View.VISIBLE);
        TextView title = (TextView) ossInclude.findViewById(R.id.tv_item);
        title.setText(R.string.tt_sda2_about_page_licenses_title);
        ossInclude.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startEulaActivityWithType(GeneralInformationActivity.LICENSES_TYPE);
            }
        });
    }

    private void setupCopyrightButton(View fragmentView) {
        View copyright = fragmentView.findViewById(R.id.incl_copyright);
        copyright.setVisibility(View.VISIBLE);
        TextView title = (TextView) copyright.findViewById(R.id.tv_item);
        title.setText(R.string.tt_sda2_about_page_copyright_title);
        copyright.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startEulaActivityWithType(GeneralInformationActivity.COPYRIGHT_TYPE);
            }
        });
    }

    private void setupEULAButton(View fragmentView) {
        View copyright = fragmentView.findViewById(R.id.terms_and_conditions);
        copyright.setVisibility(View.VISIBLE);
        TextView title = (TextView) copyright.findViewById(R.id.tv_item);
        title.setText(R.string.tt_sda2_about_page_eula_title);
        copyright.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startEulaActivityWithType(GeneralInformationActivity.EULA_TYPE);
            }
        });
    }

    private void startEulaActivityWithType(int type) {
        Intent intent = new Intent(this, GeneralInformationActivity.class);
        intent.putExtra(GeneralInformationActivity.INTENT_KEY, type);
        startActivity(intent);
    }
}
