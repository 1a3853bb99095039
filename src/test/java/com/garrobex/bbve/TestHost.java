package com.garrobex.bbve;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared test steps: start a test as the selector does, run the main looper, write device files. */
final class TestHost {

    private TestHost() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts BaseTestActivity with a test ID, as the selector does for a single test. */
    static ActivityController<BaseTestActivity> startTest(int testId, String... grantedPermissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(grantedPermissions);
        Intent intent = new Intent(app(), BaseTestActivity.class)
                .putExtra(app().getString(R.string.intent_test), testId);
        ActivityController<BaseTestActivity> controller = Robolectric.buildActivity(BaseTestActivity.class, intent).setup();
        idle(0);
        return controller;
    }

    /** Runs the main looper's tasks due within the given time (timers, posted view updates). */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the app's own poll threads run for real, then runs what they posted. */
    static void poll(long millis) throws InterruptedException {
        Thread.sleep(millis);
        idle(0);
    }

    /** Pass works once a test enables it: its listener is set then (XML enabled does not reach an ImageButton). */
    static boolean passEnabled(BaseTestActivity activity) {
        return activity.findViewById(R.id.btn_Pass).hasOnClickListeners();
    }

    /** Writes a file as the device's kernel or SD card would show it (tmpfs, see src/test/device). */
    static File deviceFile(String path, String content) throws IOException {
        File f = new File(path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), content);
        return f;
    }

    /** Polls the app's threads in short real steps until the condition holds or the time is up. */
    static boolean pollUntil(BooleanSupplier condition, long maxMillis) throws InterruptedException {
        for (long waited = 0; !condition.getAsBoolean() && waited < maxMillis; waited += 50) {
            poll(50);
        }
        return condition.getAsBoolean();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps Pass as the tester does; gives the result data when the test ended with a pass, else null. */
    static Intent tapPass(BaseTestActivity activity) {
        if (!passEnabled(activity)) {
            return null;
        }
        activity.findViewById(R.id.btn_Pass).performClick();
        boolean passed = activity.isFinishing() && shadowOf(activity).getResultCode() == Activity.RESULT_OK;
        return passed ? shadowOf(activity).getResultIntent() : null;
    }

    /** Presses and releases each key on the activity, as a hardware key reaches it. */
    static void keys(Activity activity, int... keyCodes) {
        for (int code : keyCodes) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }
}
