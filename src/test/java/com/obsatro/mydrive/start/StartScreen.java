package com.obsatro.mydrive.start;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The start itself, run by {@link Start}: Android's way in, through the manifest, with Robolectric as the host. */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    static final String ACTIVITY_PROPERTY = "mydrive.start.activity";

    @Test
    public void start() throws Exception {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        System.out.println("Application: " + context.getClass().getName());
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        String name = System.getProperty(ACTIVITY_PROPERTY);
        if (name == null) {
            List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL);
            if (launchers.isEmpty()) {
                System.out.println("The manifest declares no launcher activity yet.");
                return;
            }
            name = launchers.get(0).activityInfo.name;
        } else if (name.startsWith(".")) {
            name = context.getPackageName() + name;
        }
        intent.setClassName(context, name);
        // as Android would: each activity that the shown one starts comes to the front, a few steps at most
        Activity shown = null;
        for (int step = 0; step < 4 && intent != null && intent.getComponent() != null; step++) {
            name = intent.getComponent().getClassName();
            shown = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup()
                    .windowFocusChanged(true).get();
            ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
            System.out.println("Activity: " + name + (shown.isFinishing() ? " (finished)" : ""));
            intent = org.robolectric.Shadows.shadowOf(shown).getNextStartedActivity();
        }
        System.out.println("Screen:");
        print(shown.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + (view instanceof Button ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText()));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
