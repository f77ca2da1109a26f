/*
 * Builds the onboarding, About, licences and pairing activities under Robolectric and checks the
 * pages, texts, intents and fragments each one shows. Every test builds its activities fresh. The
 * About test feeds the intent that screen starts into the licences viewer. The pairing test
 * resolves its action through the package manager and reuses that intent for each build.
 */
package com.obsatro.mydrive.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsatro.mydrive.MyDriveApplication;
import com.obsatro.mydrive.R;
import com.obsatro.mydrive.gui.activities.OnboardingTutorialActivity;
import com.obsatro.mydrive.gui.activities.PairActivity;
import com.obsatro.mydrive.gui.fragments.tlspairing.PairConnectFragment;
import com.obsatro.mydrive.gui.fragments.tlspairing.PairFailedFragment;
import com.obsatro.mydrive.gui.fragments.tlspairing.PairSuccessFragment;
import com.obsatro.mydrive.sda2.activities.AboutThisAppActivity;
import com.obsatro.mydrive.sda2.activities.GeneralInformationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The onboarding pages, About this app and its licences viewer, the pairing screens from their intents. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyDriveApplication.class)
public class SDA2ScreensTest {

    @Test
    public void onboardingPagesEndWithGetStarted() {
        OnboardingTutorialActivity onboarding = Robolectric.buildActivity(OnboardingTutorialActivity.class).setup().get();
        ViewPager pager = (ViewPager) onboarding.findViewById(R.id.pager);
        // There are three pages. Jumping to the last one without animation makes its view present
        // for the lookup inside the pager.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2, false);
        View button = onboarding.findViewById(R.id.pager).findViewById(R.id.get_started_btn);
        assertEquals(onboarding.getString(R.string.tutorial_get_started), ((TextView) button).getText().toString());
        // Calls the click handler directly, and the activity must then be finishing.
        onboarding.getStartedButtonIsClicked(button);
        assertTrue(onboarding.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheLicences() {
        AboutThisAppActivity about = Robolectric.buildActivity(AboutThisAppActivity.class).setup().get();
        // The version text must end with the given build string.
        assertTrue(((TextView) about.findViewById(R.id.tv_about_version)).getText().toString().endsWith(" 1.0.3.4a198bfb"));
        about.findViewById(R.id.incl_about_oss).performClick();
        Intent licences = shadowOf(about).getNextStartedActivity();
        // The licences intent carries LICENSES_TYPE under INTENT_KEY; a missing extra would read
        // as 0 and fail.
        assertEquals(GeneralInformationActivity.LICENSES_TYPE, licences.getIntExtra(GeneralInformationActivity.INTENT_KEY, 0));

        // The viewer built from that intent shows the licences title and some licence text.
        GeneralInformationActivity viewer = Robolectric.buildActivity(GeneralInformationActivity.class, licences).setup().get();
        assertEquals(about.getString(R.string.tt_sda2_about_page_licenses_title),
                ((TextView) viewer.findViewById(R.id.content_title)).getText().toString());
        assertFalse(((TextView) viewer.findViewById(R.id.open_source_text)).getText().toString().isEmpty());
    }

    @Test
    public void pairingScreensFollowTheirNotificationIntents() {
        Intent verify = new Intent("com.obsatro.mydrive.action.VERIFY_PAIR")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The action must resolve to PairActivity in the manifest. Setting the class name
        // afterwards gives buildActivity an explicit component.
        assertEquals(PairActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(verify, 0).activityInfo.name);
        verify.setClassName(RuntimeEnvironment.getApplication(), PairActivity.class.getName());

        // The same intent is reused, and each putExtra replaces request_code. 796 shows the
        // connect fragment, 794 the success fragment and 795 the failed fragment.
        PairActivity pair = Robolectric.buildActivity(PairActivity.class, verify.putExtra("request_code", 796)).setup().get();
        assertTrue(pair.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PairConnectFragment);
        assertEquals(pair.getString(R.string.pairing_accept), ((TextView) pair.findViewById(R.id.btn_pair_primary)).getText().toString());
        assertEquals(pair.getString(R.string.pairing_deny), ((TextView) pair.findViewById(R.id.btn_pair_secondary)).getText().toString());
        pair = Robolectric.buildActivity(PairActivity.class, verify.putExtra("request_code", 794)).setup().get();
        assertTrue(pair.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PairSuccessFragment);
        // the result shows its icon, and its title in the title font
        final Drawable paired = ((ImageView) pair.findViewById(R.id.iv_pair_icon)).getDrawable();
        // The success icon must have a real size, and the title must use a different typeface from
        // the body text.
        assertTrue(paired.getIntrinsicWidth() > 0);
        assertNotEquals(((TextView) pair.findViewById(R.id.tv_pair_text)).getTypeface(),
                ((TextView) pair.findViewById(R.id.tv_pair_title)).getTypeface());
        pair = Robolectric.buildActivity(PairActivity.class, verify.putExtra("request_code", 795)).setup().get();
        assertTrue(pair.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PairFailedFragment);
        final Drawable failed = ((ImageView) pair.findViewById(R.id.iv_pair_icon)).getDrawable();
        // Both icons are GradientDrawables, and success and failure must use different colours.
        assertNotEquals(((GradientDrawable) paired).getColor().getDefaultColor(),
                ((GradientDrawable) failed).getColor().getDefaultColor());
    }
}
