/*
 * Shows an HTML page stored as a raw resource in a WebView, under a toolbar whose only control is
 * a back icon. The caller passes two resource IDs as int intent extras under the TITLE and CONTENT
 * keys. onCreate reads them, then either sets the toolbar title or hides the toolbar, and then
 * loads the page. getResource reads the raw bytes, getStringResource decodes them as UTF-8, and
 * the result goes to the WebView.
 */
package com.obsatro.mydrive.gui.activities;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsatro.mydrive.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import nl.sylevia.commons.logging.Logger;

public class HTMLViewerActivity extends AppCompatActivity
{

    private static final String TAG = "HTMLViewerActivity";
    /**
     * Intent extra keys whose values are resource IDs; a missing extra reads as 0, and that part
     * is then not shown.
     */
    public static final String TITLE = "title";
    public static final String CONTENT = "content";

    /**
     * Only the back icon is wired to this listener, and tapping it acts like the system back key.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.iv_actionbar_icon:
                    HTMLViewerActivity.this.onBackPressed();
                    break;
                default:
                    Logger.d("Received click event from unknown view -> ignoring");
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.htmlview_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Inflated against the toolbar but not attached, so it gets toolbar layout params before
        // addView adds it.
        View customActionBar = LayoutInflater.from(this).inflate(R.layout.custom_actionbar_layout, toolbar, false);
        ImageView actionBarIcon = (ImageView) customActionBar.findViewById(R.id.iv_actionbar_icon);
        actionBarIcon.setOnClickListener(mClickListener);
        actionBarIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_back));
        toolbar.addView(customActionBar);

        WebView webView = (WebView) findViewById(R.id.webview);

        // getIntExtra returns 0 when the extra is absent, and 0 is never a valid resource ID, so
        // it marks a value that was not given.
        int titleResource = getIntent().getIntExtra(TITLE, 0);
        int contentResource = getIntent().getIntExtra(CONTENT, 0);

        if (titleResource != 0)
        {
            TextView actionBarTitle = (TextView) customActionBar.findViewById(R.id.tv_actionbar_title);
            actionBarTitle.setText(getResources().getText(titleResource));
        }
        else
        {
            // Without a title the whole toolbar is hidden, back icon included, so only the system
            // back key remains.
            toolbar.setVisibility(View.GONE);
        }

        // With no content ID the WebView stays blank.
        if (contentResource != 0)
        {
            try
            {
                String content = getStringResource(contentResource);
                webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
            }
            catch (IOException e)
            {
                // A read failure shows a short fixed message instead of the page, so the exception
                // does not end onCreate.
                webView.loadData("Error loading content", "text/html", "UTF-8");
            }
        }
    }

    /**
     * Reads the whole raw resource into memory in 4 KiB chunks. For example, a 10000-byte file
     * takes reads of 4096, 4096 and 1808 bytes, and then -1 ends the loop.
     */
    private byte[] getResource(final int id) throws IOException
    {
        final Resources resources = getResources();
        final InputStream is = resources.openRawResource(id);
        final ByteArrayOutputStream bout = new ByteArrayOutputStream();
        final byte[] readBuffer = new byte[4 * 1024];

        try
        {
            int read;
            do
            {
                read = is.read(readBuffer, 0, readBuffer.length);
                // A read of 0 bytes writes nothing; only -1 ends the loop.
                if (read > 0)
                {
                    bout.write(readBuffer, 0, read);
                }
            }
            while (read != -1);

            return bout.toByteArray();
        }
        finally
        {
            // Closes the stream whether reading succeeds or throws.
            is.close();
        }
    }

    private String getStringResource(final int id) throws IOException
    {
        // Treats the resource as UTF-8 text, so a file in any other encoding decodes to wrong
        // characters.
        return new String(getResource(id), Charset.forName("UTF-8"));
    }
}
