package com.obsatro.mydrive.authentication.gui.activities;

import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsatro.mydrive.tomtomservices.R;

/**
 * Activity with an additional custom toolbar.
 */
public class ToolbarActivity extends AppCompatActivity {
    /**
     * Setup the toolbar.
     *
     * @param iconId          The resource id of the icon to display.
     * @param listener        The listener to be triggered when the icon is pressed.
     * @param titleIsNeeded   {@code true} if the title is needed
     */
    void setupToolbar(@DrawableRes final int iconId,
                      @Nullable final View.OnClickListener listener,
                      final boolean titleIsNeeded) {
        // Requires a content view containing R.id.toolbar, so setContentView() must run first.
        final Toolbar toolbar = findViewById(R.id.toolbar);
        final View customActionBar =
                LayoutInflater.from(this).inflate(R.layout.simple_actionbar_layout, toolbar, false);
        final ImageView actionBarIcon = customActionBar.findViewById(R.id.iv_actionbar_icon);
        // With a null listener the icon does nothing when tapped.
        actionBarIcon.setOnClickListener(listener);
        actionBarIcon.setImageResource(iconId);
        final TextView actionBarTitle = customActionBar.findViewById(R.id.tv_actionbar_title);
        // Only hides the title; its text is never set here.
        if (!titleIsNeeded) {
            actionBarTitle.setVisibility(View.GONE);
        }
        // Each call adds another bar to the toolbar, so call this once per activity.
        toolbar.addView(customActionBar);
    }
}
