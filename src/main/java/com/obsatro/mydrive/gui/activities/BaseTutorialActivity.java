/*
 * Base screen for paged tutorials: subclasses provide a title string and an array of TutorialPage
 * descriptions, and this class shows them in a ViewPager with a drawable page indicator below a
 * custom action bar. Each page becomes a TutorialFragment built from its resource ids. While the
 * screen is in the foreground it is registered on the ModelEventBus, and the back icon or back key
 * closes it without an exit animation.
 */
package com.obsatro.mydrive.gui.activities;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.obsatro.aivi.idxproxy.R;
import com.obsatro.mydrive.gui.fragments.TutorialFragment;
import com.viewpagerindicator.DrawablePageIndicator;

import nl.sylevia.commons.eventbus.StickyEventBusRegistry;
import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

@Log(tag = "BaseTutorialScreen")
public abstract class BaseTutorialActivity extends AppCompatActivityWithActionBar implements View.OnClickListener{

    protected ViewPager mViewPager;

    /**
     * Empty callbacks; the connection exists so that subclasses can bind and unbind services with
     * one shared instance.
     */
    protected final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first because initActionBar and initViewPager look up the
        // toolbar, pager and indicator in it.
        setContentView(R.layout.tutorial_layout);
        initActionBar(getResources().getString(getTitleStringResourceId()));
        initViewPager();
    }

    private void initViewPager() {
        mViewPager = (ViewPager) findViewById(R.id.pager);
        final TutorialPage[] tutorialPages = getTutorialPages();
        // getTutorialPages is called once here, so the adapter keeps the array it got at creation.
        mViewPager.setAdapter(new SampleAdapter(getSupportFragmentManager(), tutorialPages));

        final DrawablePageIndicator mIndicator = (DrawablePageIndicator) findViewById(R.id.indicator);
        mIndicator.setDrawables(R.drawable.pageindicator_active, R.drawable.pageindicator_inactive);
        mIndicator.setViewPager(mViewPager);
    }

    protected abstract int getTitleStringResourceId();

    protected abstract TutorialPage[] getTutorialPages();

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0, 0);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration in onResume pairs with unregistration in onPause, so events reach the
        // screen only while it is resumed.
        StickyEventBusRegistry.get("ModelEventBus").register(this);
    }

    @Override
    protected void onPause() {
        StickyEventBusRegistry.get("ModelEventBus").unregister(this);
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_actionbar_icon) {
            onBackPressed();
        } else {
            Logger.w("Received click event for a view without a clickhandler.");
        }
    }

    /**
     * Holds the Android resource ids for one tutorial page and whether that page shows a
     * get-started button.
     */
    public static class TutorialPage {
        public final int imageResourceId;
        public final int titleResourceId;
        public final int bodyResourceId;
        public final int layoutResourceId;
        public final int subtitleResourceId;
        public final boolean showGetStartedButton;

        public TutorialPage(final int layout,
                            final int image,
                            final int subtitle,
                            final int title,
                            final int body,
                            final boolean showButton) {
            imageResourceId = image;
            titleResourceId = title;
            bodyResourceId = body;
            layoutResourceId = layout;
            subtitleResourceId = subtitle;
            showGetStartedButton = showButton;
        }

        public TutorialPage(final int layout,
                            final int image,
                            final int title,
                            final int body) {
            imageResourceId = image;
            titleResourceId = title;
            bodyResourceId = body;
            layoutResourceId = layout;
            // The short form reuses the title as subtitle and never shows the button.
            subtitleResourceId = title;
            showGetStartedButton = false;
        }
    }

    public static class SampleAdapter extends FragmentPagerAdapter {
        private final TutorialPage[] tutorialPages;

        public SampleAdapter(final FragmentManager fm,
                             final TutorialPage[] pages) {
            super(fm);
            tutorialPages = pages;
        }

        @Override
        public int getCount() {
            return tutorialPages.length;
        }

        @Override
        public Fragment getItem(final int position) {
            // Called with positions 0 through getCount() - 1 and builds a new fragment from the
            // page at that index.
            return TutorialFragment.newInstance(tutorialPages[position]);
        }
    }
}
