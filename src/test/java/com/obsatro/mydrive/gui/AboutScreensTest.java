/*
 * Drives the About screen of MainActivity from the drawer, and HTMLViewerActivity on its own,
 * under Robolectric. Each test asserts which fragment fills the content frame, what text shows and
 * which intents start. The drawer test starts a fresh MainActivity through MainScreen.start and
 * calls MainScreen.idle after each click that changes the screen, before reading the result.
 */
package com.obsatro.mydrive.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.obsatro.mydrive.MyDriveApplication;
import com.obsatro.mydrive.R;
import com.obsatro.mydrive.gui.activities.HTMLViewerActivity;
import com.obsatro.mydrive.gui.activities.MainActivity;
import com.obsatro.mydrive.gui.fragments.about.AboutThisAppFragment;
import com.obsatro.mydrive.gui.fragments.about.OpenSourceSoftwareFragment;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The About screen with its version, terms and copyright links and open source list; the HTML viewer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyDriveApplication.class)
public class AboutScreensTest {

    /**
     * A JUnit class rule wraps all tests of the class at once, so whatever MainScreen.cloud sets
     * up is shared by them; the instance rule below wraps each test separately.
     */
    @ClassRule
    public static final ExternalResource CLOUD = MainScreen.cloud();
    @Rule
    public final ExternalResource mScreen = MainScreen.screen();

    @Test
    public void aboutShowsTheVersionTheLinksAndTheOpenSourceList() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final MainActivity main = MainScreen.start(app, new Intent()).get();
        main.findViewById(R.id.iv_actionbar_icon).performClick();
        final ListView drawer = (ListView) main.findViewById(R.id.lv_drawer);
        // About is taken as the second-last drawer entry: with n entries that is index n-2, so
        // adding or moving entries at the end of the drawer moves it.
        final int about = drawer.getAdapter().getCount() - 2;
        // The row view, position and id all come from that index, so the click goes through the
        // list's item-click path.
        drawer.performItemClick(drawer.getAdapter().getView(about, null, drawer), about, about);
        MainScreen.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AboutThisAppFragment);
        assertEquals(app.getString(R.string.tt_mobile_title_about_screen), text(main, R.id.tv_actionbar_title));

        final TextView version = (TextView) main.findViewById(R.id.tv_about_version);
        version.performClick();
        MainScreen.idle();
        // Only the prefix of the version text is fixed; the full text is the failure message.
        assertTrue(version.getText().toString(), version.getText().toString().startsWith("Version 1.0.19-4a198bfb-EU-"));

        main.findViewById(R.id.terms_and_conditions).performClick();
        // Robolectric records the activities this activity starts, and getNextStartedActivity
        // takes the next one not yet read, so each link is read right after its click.
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://127.0.0.1:8080/legal/en_GB/terms.html", link.getDataString());
        main.findViewById(R.id.incl_copyright).performClick();
        assertEquals("http://127.0.0.1:8080/legal/en_GB/copyright.html", shadowOf(main).getNextStartedActivity().getDataString());

        main.findViewById(R.id.incl_about_oss).performClick();
        MainScreen.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof OpenSourceSoftwareFragment);
        assertTrue(text(main, R.id.open_source_text).contains("Guava (Apache License 2.0)"));
        // Back pops the open source list and puts the About fragment back in the content frame.
        main.onBackPressed();
        MainScreen.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AboutThisAppFragment);
    }

    @Test
    public void htmlViewerShowsTheRawPageUnderItsTitleAndGoesBack() {
        final Application app = RuntimeEnvironment.getApplication();
        // Both extras are resource ids: a string for the title and a raw HTML file for the
        // content.
        final Intent intent = new Intent(app, HTMLViewerActivity.class)
                .putExtra(HTMLViewerActivity.TITLE, R.string.tt_mobile_opensource)
                .putExtra(HTMLViewerActivity.CONTENT, R.raw.licenses);
        final HTMLViewerActivity viewer = Robolectric.buildActivity(HTMLViewerActivity.class, intent).setup().get();

        assertEquals(app.getString(R.string.tt_mobile_opensource), text(viewer, R.id.tv_actionbar_title));
        final WebView webView = (WebView) viewer.findViewById(R.id.webview);
        // The page reaches the WebView through loadDataWithBaseURL, so the loaded data is checked,
        // not a URL.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("<h3>Licences</h3>"));
        viewer.findViewById(R.id.iv_actionbar_icon).performClick();
        // In the viewer the action bar icon finishes the activity.
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void htmlViewerWithoutATitleHidesItsToolbar() {
        final Application app = RuntimeEnvironment.getApplication();
        final HTMLViewerActivity viewer = Robolectric.buildActivity(HTMLViewerActivity.class,
                new Intent(app, HTMLViewerActivity.class).putExtra(HTMLViewerActivity.CONTENT, R.raw.open_source)).setup().get();
        // Without a title extra the toolbar is gone, not merely empty.
        assertEquals(View.GONE, viewer.findViewById(R.id.toolbar).getVisibility());
    }

    /**
     * A missing view gives a NullPointerException, and a view that is not a TextView gives a
     * ClassCastException.
     */
    private static String text(final android.app.Activity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
