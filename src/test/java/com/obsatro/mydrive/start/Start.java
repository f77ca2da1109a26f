package com.obsatro.mydrive.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts MyDrive under Robolectric, its host here: the manifest's application and launcher activity (or the
 * activity named as the first argument), then prints what the screen shows. README: "Start".
 */
public final class Start {
    private Start() {
    }

    public static void main(String[] args) {
        // An empty first argument counts as none, and the launcher activity is used.
        if (args.length > 0 && !args[0].isEmpty()) {
            System.setProperty(StartScreen.ACTIVITY_PROPERTY, args[0]);
        }
        // Run through JUnit so Robolectric's runner sets up the Android environment.
        Result result = new JUnitCore().run(StartScreen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status 1 if any test failed, 0 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
