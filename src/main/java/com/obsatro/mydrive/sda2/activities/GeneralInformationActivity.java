package com.obsatro.mydrive.sda2.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsatro.mydrive.R;

import nl.sylevia.commons.resources.RawResourceReader;

public class GeneralInformationActivity extends Activity {
    /**
     * AboutThisAppActivity sends these values under INTENT_KEY, and the switch in onCreate matches
     * them.
     */
    public static final int COPYRIGHT_TYPE = 134;
    public static final int LICENSES_TYPE = 135;
    public static final int EULA_TYPE = 136;
    public static String INTENT_KEY = "content";
    private TextView mContentTitle;
    private TextView mContentBody;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula_content);
        LinearLayout toolbar = (LinearLayout) findViewById(R.id.eula_toolbar);
        ImageButton backBtn = (ImageButton) toolbar.findViewById(R.id.eula_back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        mContentTitle = (TextView) toolbar.findViewById(R.id.content_title);
        mContentBody = (TextView) findViewById(R.id.open_source_text);
        mContentBody.setMovementMethod(new ScrollingMovementMethod());
        Intent intent = getIntent();
        final int contentType = intent.getIntExtra(INTENT_KEY, 1);
        switch (contentType) {
            case COPYRIGHT_TYPE:
                showCopyrightPage();
                break;
            case LICENSES_TYPE:
                showLicensesPage();
                break;
            case EULA_TYPE:
                showEULAPage();
                break;
            default:
                showCopyrightPage();
                break;
        }
    }

    private void showCopyrightPage() {
        mContentTitle.setText(R.string.tt_sda2_about_page_copyright_title);
        mContentBody.setText(RawResourceReader.readRawResourceToString(this, R.raw.copyright));
    }

    private void showLicensesPage() {
        mContentTitle.setText(R.string.tt_sda2_about_page_licenses_title);
        mContentBody.setText(Html.fromHtml(RawResourceReader.readRawResourceToString(this, R.raw.licenses)));
    }

    private void showEULAPage() {
        mContentTitle.setText(R.string.tt_sda2_about_page_eula_title);
        mContentBody.setText(R.string.tt_sda2_eula_content);
    }
}
