/*
 * Base for activities that place a custom title view with a back icon into a Toolbar set as the
 * support action bar.
 */
package com.obsatro.mydrive.gui.activities;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsatro.aivi.idxproxy.R;

public abstract class AppCompatActivityWithActionBar extends AppCompatActivity
        implements View.OnClickListener{
    /**
     * Method used to initialize the action bar
     * @param title The title used for the new activity
     */
    protected void initActionBar(final String title) {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final View customView = inflater.inflate(R.layout.custom_actionbar_layout, null);

        final ImageView imageView = (ImageView) customView.findViewById(R.id.iv_actionbar_icon);
        imageView.setImageResource(R.drawable.btn_back);
        // Clicks on the back icon go to this activity, so each concrete subclass must implement
        // onClick and handle R.id.iv_actionbar_icon.
        imageView.setOnClickListener(this);

        final TextView actionBarTitle = (TextView) customView.findViewById(R.id.tv_actionbar_title);
        actionBarTitle.setText(title);

        // The content view must already be set and contain R.id.toolbar, otherwise findViewById
        // returns null and the calls below fail.
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.addView(customView);
    }
}
