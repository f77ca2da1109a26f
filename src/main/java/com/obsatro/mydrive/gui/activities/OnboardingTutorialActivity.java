/*
 * Runs a three-page onboarding tutorial on top of BaseTutorialActivity by supplying its title
 * resource and pages. It replaces the action bar with a custom toolbar view whose back arrow moves
 * the pager one page back. A pager listener hides that arrow on the first page. The get-started
 * handler ends the activity.
 */
package com.obsatro.mydrive.gui.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsatro.aivi.idxproxy.R;

public class OnboardingTutorialActivity extends BaseTutorialActivity {

    /**
     * Set in initActionBar. The pager listener and the back handler both use it.
     */
    private ImageView mBackButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses mViewPager, so it runs after super.onCreate.
        setUpViewPagerListener();
    }

    private void setUpViewPagerListener() {
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // ViewPager reports the leftmost visible page. While swiping between pages 0 and
                // 1, position stays 0 and the arrow stays hidden until page 1 fully settles.
                if (position == 0) {
                    mBackButton.setVisibility(View.GONE);
                } else {
                    mBackButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void initActionBar(String title) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent. The view is attached further down by adding it to the
        // toolbar.
        View customActionBar = inflater.inflate(R.layout.custom_actionbar_layout, null);
        mBackButton = (ImageView) customActionBar.findViewById(R.id.iv_actionbar_icon);
        // Clears only the horizontal padding and keeps the icon's top and bottom padding.
        mBackButton.setPadding(0, mBackButton.getPaddingTop(), 0, mBackButton.getPaddingBottom());
        mBackButton.setImageResource(R.drawable.ic_back);
        mBackButton.setContentDescription(getString(R.string.tt_mobile_back));
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backToPreviousPage();
            }
        });

        TextView actionBarTitle = (TextView) customActionBar.findViewById(R.id.tv_actionbar_title);
        actionBarTitle.setText(title);

        // The toolbar becomes the support action bar before the custom view is added to it.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.addView(customActionBar);
    }

    @Override
    protected int getTitleStringResourceId() {
        return R.string.tt_sda2_onboarding_flow_title;
    }

    @Override
    protected TutorialPage[] getTutorialPages() {
        // All three pages share one fragment layout and differ in image and strings. Only the last
        // page passes true as the final argument.
        return new TutorialPage[]{
                new TutorialPage(R.layout.tutorial_fragment, R.drawable.how_to_connect_step1,
                        R.string.tt_sda2_onboarding_step_1_subtitle,
                        R.string.tt_sda2_onboarding_step_1_title,
                        R.string.tt_sda2_onboarding_step_1_description,
                        false),
                new TutorialPage(R.layout.tutorial_fragment, R.drawable.how_to_connect_step2,
                        R.string.tt_sda2_onboarding_step_2_subtitle,
                        R.string.tt_sda2_onboarding_step_2_title,
                        R.string.tt_sda2_onboarding_step_2_description,
                        false),
                new TutorialPage(R.layout.tutorial_fragment, R.drawable.how_to_connect_step3,
                        R.string.tt_sda2_onboarding_step_3_subtitle,
                        R.string.tt_sda2_onboarding_step_3_title,
                        R.string.tt_sda2_onboarding_step_3_description,
                        true)};
    }

    private void backToPreviousPage() {
        int currentPage = mViewPager.getCurrentItem();
        // On the first page the arrow does nothing.
        if (currentPage > 0) {
            mViewPager.setCurrentItem(currentPage - 1, true);
        }
    }

    /**
     * Ends the tutorial. The view argument is not used.
     */
    public void getStartedButtonIsClicked(View v) {
        finish();
    }
}
