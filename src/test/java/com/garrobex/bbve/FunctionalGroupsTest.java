/*
 * Robolectric tests for the functional screens. Some fragments open a child activity for a result,
 * while others poll device state on their own thread. open() taps the fragment's launch button and
 * builds the started child from the captured intent. back() returns that child's result to the
 * base activity, so open must run before back. Every started controller is kept in started and
 * paused after each test so poll threads stop, and every file or directory made to look like
 * device state is kept in deviceFiles and deleted afterwards.
 */
package com.garrobex.bbve;

import static com.garrobex.bbve.TestHost.app;
import static com.garrobex.bbve.TestHost.idle;
import static com.garrobex.bbve.TestHost.passEnabled;
import static com.garrobex.bbve.TestHost.poll;
import static com.garrobex.bbve.TestHost.pollUntil;
import static com.garrobex.bbve.TestHost.tapPass;
import static com.garrobex.bbve.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FunctionalGroupsTest {

    /**
     * Controllers still to pause in leave(). A test removes any controller it pauses itself.
     */
    private final List<ActivityController<BaseTestActivity>> started = new ArrayList<>();
    /**
     * Files and directories deleted after each test.
     */
    private final List<File> deviceFiles = new ArrayList<>();
    /**
     * The last intent that open() captured; back() replies to it.
     */
    private Intent opened;
    /**
     * The last child controller, kept for lifecycle calls such as pause, resume and destroy.
     */
    private ActivityController<? extends Activity> openedScreen;

    @After
    public void leave() {
        started.forEach(ActivityController::pause);
        deviceFiles.forEach(File::delete);
    }

    private ActivityController<BaseTestActivity> start(int testId) {
        ActivityController<BaseTestActivity> c = TestHost.startTest(testId);
        started.add(c);
        return c;
    }

    /** Taps the fragment's button and builds the activity it started for a result. */
    private <T extends Activity> T open(BaseTestActivity base, Class<T> type) {
        // Each fragment here that starts a child uses btn_Functional1 as its launch button.
        base.findViewById(R.id.btn_Functional1).performClick();
        opened = shadowOf(base).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), opened.getComponent().getClassName());
        // The child is built with the very intent that was captured, and setup() takes it through
        // create, start and resume.
        ActivityController<T> child = Robolectric.buildActivity(type, opened).setup();
        openedScreen = child;
        idle(0);
        return child.get();
    }

    /** Hands the finished child's result back to the fragment that started it. */
    private void back(BaseTestActivity base, Activity child, int expectedCode) {
        assertTrue(child.isFinishing());
        assertEquals(expectedCode, shadowOf(child).getResultCode());
        // The reply uses the original intent so that it matches the request the fragment made.
        shadowOf(base).receiveResult(opened, expectedCode, shadowOf(child).getResultIntent());
        idle(0);
    }

    private static File screenshot() {
        // The cache directory and the file name are joined with no separator added, so the
        // resource string alone decides the path.
        return new File(app().getCacheDir() + app().getString(R.string.fns_screenshot));
    }

    private static void touch(View v, int action, float x, float y) {
        // Event time 0 and meta state 0; x and y are in the view's own coordinates.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private DrawScreenTest openTouchTest(BaseTestActivity base) {
        // Removed first, so the size check at the end proves this run wrote the screenshot.
        screenshot().delete();
        return open(base, DrawScreenTest.class);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void touchingEveryCellPassesAndShowsTheScreenshot() {
        BaseTestActivity base = start(128).get();
        DrawScreenTest draw = openTouchTest(base);
        View pad = ((ViewGroup) draw.findViewById(android.R.id.content)).getChildAt(0);
        android.graphics.Point size = new android.graphics.Point();
        draw.getWindowManager().getDefaultDisplay().getSize(size);
        // The cell sizes are static fields of DrawScreenTest.
        double xg = DrawScreenTest.xgridsize, yg = DrawScreenTest.ygridsize;
        // Every cell lies on the screen: its last row is reached at the bottom edge.
        int cols = (int) Math.ceil(size.x / xg), rows = (int) Math.ceil(size.y / yg);
        Canvas canvas = new Canvas(Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888));
        // Cells are visited row by row. Just before the last one the pad is drawn twice and the
        // screen must still be open, so it cannot finish before every cell is touched.
        for (int cell = 0; cell < cols * rows; cell++) {
            if (cell == cols * rows - 1) {
                pad.draw(canvas);
                pad.draw(canvas);
                assertFalse(draw.isFinishing());
            }
            // x is the middle of the cell's column. y is the middle of its row, clamped to size.y
            // - 1: with size.y 1250 and yg 100, rows = 13 and the last row's middle, 1250, becomes
            // 1249.
            float x = (float) ((cell % cols + 0.5) * xg), y = (float) Math.min((cell / cols + 0.5) * yg, size.y - 1);
            touch(pad, MotionEvent.ACTION_DOWN, x, y);
            touch(pad, MotionEvent.ACTION_UP, x, y);
        }
        // One more draw after the last touch, after which the screenshot file must not be empty.
        pad.draw(canvas);
        assertTrue(screenshot().length() > 0);
        // The width of the child's window, which the thumbnail in the base must match.
        int shotWidth = draw.getWindow().getDecorView().getWidth();
        back(base, draw, Activity.RESULT_OK);
        assertEquals(shotWidth, ((ImageView) base.findViewById(R.id.iv_ResultsPic)).getDrawable().getIntrinsicWidth());
        assertEquals(app().getString(R.string.tvs_passconfirmationcomment), text(base, R.id.tv_Functional1Instructions));
        assertEquals(View.VISIBLE, base.findViewById(R.id.rl_resultspic).getVisibility());
        assertEquals(View.INVISIBLE, base.findViewById(R.id.btn_Functional1).getVisibility());
        assertNotNull(tapPass(base));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void touchTestTimeoutShowsTheTimeoutText() {
        BaseTestActivity base = start(128).get();
        DrawScreenTest draw = openTouchTest(base);
        // Thirty seconds of looper time reaches the touch screen's timeout.
        idle(30000);
        assertEquals(app().getString(R.string.toast_drawscreentimeout), ShadowToast.getTextOfLatestToast());
        back(base, draw, Activity.RESULT_CANCELED);
        assertEquals(app().getString(R.string.tvs_testtimeout), text(base, R.id.tv_Functional1Instructions));
        assertFalse(passEnabled(base));
    }

    /**
     * Sends a mouse-source ACTION_SCROLL carrying HSCROLL 1000 at (100, 100), the scroll input the
     * strip must accept.
     */
    private static void scrollWithKeyboard(Activity a) {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        p.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.x = 100;
        c.y = 100;
        c.setAxisValue(MotionEvent.AXIS_HSCROLL, 1000);
        a.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1,
                new MotionEvent.PointerProperties[] {p}, new MotionEvent.PointerCoords[] {c}, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_MOUSE, 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void capKeyboardScrolledToTheEndPasses() throws InterruptedException {
        ShadowBuild.setModel("STV100-4");
        BaseTestActivity base = start(129).get();
        assertEquals(app().getString(R.string.toast_CapactivieKeyboardInstructions),
                text(base, R.id.tv_Functional1Instructions));
        CapKeyboardTest strip = open(base, CapKeyboardTest.class);
        // The hint thread, read by name before a pause and resume, so the test can later check
        // that it ended.
        Thread firstHint = ReflectionHelpers.getField(strip, "animationthread");
        openedScreen.pause().resume();
        HorizontalScrollView sv = strip.findViewById(R.id.sv_touchhorizontal);
        View pass = strip.findViewById(R.id.btn_capkeyboardpass);
        scrollWithKeyboard(strip);
        assertTrue(sv.getScrollX() > 0);
        // A touch on the screen resets the scroll to 0 and warns the tester not to use the touch
        // panel.
        touch(strip.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, 100, 100);
        idle(0);
        assertEquals(0, sv.getScrollX());
        assertEquals(app().getString(R.string.toast_DoNotUseTouchPanelForthisTest), ShadowToast.getTextOfLatestToast());
        idle(500);
        // Pass stays off after the reset and turns on only once a new scroll reaches the end.
        assertFalse(pass.isEnabled());
        scrollWithKeyboard(strip);
        idle(500);
        assertTrue(pass.isEnabled());
        pass.performClick();
        idle(60);
        back(base, strip, Activity.RESULT_OK);
        assertNotNull(tapPass(base));
        // The hint thread a second resume replaced, and the one the closed screen held, have ended.
        Thread lastHint = ReflectionHelpers.getField(strip, "animationthread");
        openedScreen.pause().stop().destroy();
        // Joins with a one-second limit, so a thread that keeps running fails the check instead of
        // hanging the test.
        firstHint.join(1000);
        lastHint.join(1000);
        assertFalse(firstHint.isAlive() || lastHint.isAlive());
    }

    @Test
    public void disabledTouchKeyboardSendsTheTesterToInputSettings() {
        ShadowBuild.setModel("STV100-4");
        // The touch keyboard is turned off by storing 0 in Settings.Global under the resource key.
        Settings.Global.putInt(app().getContentResolver(), app().getString(R.string.fns_touchkeyboardenabled), 0);
        BaseTestActivity base = start(129).get();
        started.remove(0).pause(); // its poll thread spins while the keyboard is off
        assertEquals(app().getString(R.string.tvs_touchkeyboardisdisabled), text(base, R.id.tv_Functional1Instructions));
        base.findViewById(R.id.btn_Functional1).performClick();
        // The launch button must start the settings screen named by the resource.
        assertEquals(app().getString(R.string.fns_launguagesettings),
                shadowOf(base).getNextStartedActivity().getComponent().getClassName());
    }

    private static int colour(Activity a) {
        // The window background must be a ColorDrawable; any other drawable fails the cast.
        return ((ColorDrawable) a.getWindow().getDecorView().getBackground()).getColor();
    }

    /**
     * A vertical swipe at x 150, from y 100 to y 100 + length.
     */
    private static void swipe(Activity a, int length) {
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 100, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 150, 100 + length, 0));
        idle(0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pixelCheckShowsWhiteRedBlueGreenThenPasses() {
        BaseTestActivity base = start(130).get();
        PixelCheckActivity screen = open(base, PixelCheckActivity.class);
        // A 150-pixel swipe only brings the instructions toast, and the colour checks then begin
        // at white.
        swipe(screen, 150);
        assertEquals(app().getString(R.string.toast_SwipepixelInstructs), ShadowToast.getTextOfLatestToast());
        // Each 300-pixel swipe moves to the next colour, and after green the screen finishes with
        // OK.
        for (int next : new int[] {Color.WHITE, Color.RED, Color.BLUE, Color.GREEN}) {
            assertEquals(next, colour(screen));
            assertFalse(screen.isFinishing());
            swipe(screen, 300);
        }
        back(base, screen, Activity.RESULT_OK);
        assertNotNull(tapPass(base));
    }

    private static void slide(ActivityController<BaseTestActivity> c, int hidden) {
        // Copies the current configuration and changes only whether the hardware keyboard is
        // hidden.
        Configuration cfg = new Configuration(c.get().getResources().getConfiguration());
        cfg.hardKeyboardHidden = hidden;
        c.configurationChange(cfg);
    }

    private static float played(Activity a) {
        Animation anim = a.findViewById(R.id.iv_keyboardbottom).getAnimation();
        // Reads the running animation's interpolator at input 0. The test expects 0 after a close
        // and 1 after an open, and returns -1 when no animation is set.
        return anim == null ? -1 : anim.getInterpolator().getInterpolation(0f);
    }

    @Test
    public void sliderClosedOpenedAndClosedEnablesPass() throws InterruptedException {
        ShadowBuild.setModel("STV100-4");
        ActivityController<BaseTestActivity> c = start(133);
        BaseTestActivity base = c.get();
        assertEquals(View.VISIBLE, base.findViewById(R.id.rl_slider).getVisibility());
        slide(c, Configuration.HARDKEYBOARDHIDDEN_YES);
        // The close animation must start within 1.5 s of real time.
        assertTrue(pollUntil(() -> played(base) == 0f, 1500));
        slide(c, Configuration.HARDKEYBOARDHIDDEN_NO);
        assertTrue(pollUntil(() -> played(base) == 1f, 1500));
        assertFalse(passEnabled(base));
        slide(c, Configuration.HARDKEYBOARDHIDDEN_YES);
        assertTrue(pollUntil(() -> passEnabled(base), 5000));
        assertEquals(0f, played(base), 0);
    }

    @Test
    public void backlightSweepGoesToBothEndsThenRestoresAndPasses() {
        BaseTestActivity base = start(134).get();
        View startButton = base.findViewById(R.id.btn_Functional2);
        startButton.performClick();
        idle(0);
        // Starting the sweep sets the window brightness to 0.6 and shows 60%.
        assertEquals(0.6f, base.getWindow().getAttributes().screenBrightness, 1e-4);
        assertEquals("60%", text(base, R.id.tv_displayoverlay));
        float lowest = 1, highest = 0;
        // Samples every 500 ms for up to 30 ticks (15 s), stopping once pass turns on. Negative
        // readings mean the brightness has been handed back to the system and are left out of the
        // lowest value.
        for (int tick = 0; tick < 30 && !passEnabled(base); tick++) {
            idle(500);
            float level = base.getWindow().getAttributes().screenBrightness;
            lowest = level < 0 ? lowest : Math.min(lowest, level);
            highest = Math.max(highest, level);
        }
        assertNotNull(tapPass(base));
        // The sweep must reach both 0.01 and 1.0.
        assertEquals(0.01f, lowest, 0);
        assertEquals(1f, highest, 0);
        // -1 is WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, which hands brightness back
        // to the system.
        assertEquals(-1f, base.getWindow().getAttributes().screenBrightness, 0);
        assertFalse(startButton.isEnabled());
        assertEquals(View.INVISIBLE, base.findViewById(R.id.tv_displayoverlay).getVisibility());
    }

    @Test
    public void leavingDuringTheBacklightSweepPutsTheBrightnessBack() {
        ActivityController<BaseTestActivity> c = start(134);
        c.get().findViewById(R.id.btn_Functional2).performClick();
        idle(1000);
        assertTrue(c.get().getWindow().getAttributes().screenBrightness > 0);
        // Taken out of started so that leave() does not pause it a second time.
        started.remove(c);
        c.pause();
        assertEquals(-1f, c.get().getWindow().getAttributes().screenBrightness, 0);
    }

    private static int background(BaseTestActivity a) {
        // The resource id the layout's background drawable was created from.
        return shadowOf(a.findViewById(R.id.rl_basetest).getBackground()).getCreatedFromResId();
    }

    @Test
    public void simTestPassesWhenTheSimBecomesReady() throws InterruptedException {
        TelephonyManager tm = app().getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        BaseTestActivity base = start(142).get();
        // The poll thread gets 300 ms with no SIM, and pass must stay off.
        poll(300);
        assertFalse(passEnabled(base));
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        assertTrue(pollUntil(() -> passEnabled(base), 5000));
        assertEquals(app().getString(R.string.tvs_simdetected), text(base, R.id.tv_Functional2Instructions));
        assertEquals(R.drawable.sim_background, background(base));
    }

    private static void awaitInstruction(BaseTestActivity base, int text) throws InterruptedException {
        String expected = app().getString(text);
        assertTrue(pollUntil(() -> text(base, R.id.tv_Functional2Instructions).equals(expected), 5000));
    }

    @Test
    public void keyboardBacklightClosedCoveredAndOpenedReadsOn() throws Exception {
        ShadowBuild.setModel("STV100-4");
        // The keyboard backlight file starts at 0, so the backlight reads as off.
        deviceFiles.add(TestHost.deviceFile(app().getString(R.string.fns_kb_bl_brightness), "0\n"));
        SensorManager sm = app().getSystemService(SensorManager.class);
        // Adds a light sensor so the screen has one for the covering step.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        ActivityController<BaseTestActivity> c = start(143);
        BaseTestActivity base = c.get();
        awaitInstruction(base, R.string.tvs_close_keyboard);
        slide(c, Configuration.HARDKEYBOARDHIDDEN_YES);
        awaitInstruction(base, R.string.tvs_Coverlightsensor);
        // A single light event with value 5 moves the screen to the open-keyboard step.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sm.getDefaultSensor(Sensor.TYPE_LIGHT), new float[] {5}).build());
        awaitInstruction(base, R.string.tvs_open_keyboard);
        slide(c, Configuration.HARDKEYBOARDHIDDEN_NO);
        // Opened while the backlight still reads off (two polls reach its check): no pass until it lights.
        poll(3500);
        assertFalse(passEnabled(base));
        // The backlight file now reads 255, and a later poll must pass.
        TestHost.deviceFile(app().getString(R.string.fns_kb_bl_brightness), "255\n");
        assertTrue(pollUntil(() -> passEnabled(base), 5000));
        assertEquals(app().getString(R.string.tvs_keyboard_bl_done), text(base, R.id.tv_Functional2Instructions));
        assertEquals(R.drawable.keyboard_bl_on, background(base));
    }

    /**
     * Makes /storage/<name> and registers its StatFs numbers. A blocks value of 0 leaves the stats
     * unregistered, and every directory is deleted after the test.
     */
    private File card(String name, int blocks, int available) {
        File dir = new File("/storage/" + name);
        dir.mkdirs();
        deviceFiles.add(dir);
        if (blocks > 0) {
            ShadowStatFs.registerStats(dir, blocks, available, available);
        }
        return dir;
    }

    @Test
    public void mountedCardOverOneGigabytePassesWithItsSize() throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 2097152 blocks of 4096 bytes make 8 GiB in total, and 1048576 available blocks make 4
        // GiB, shown as 8.00 GB and 4.00 GB.
        card("3A4B-1C2D", 2 * 1024 * 1024, 1024 * 1024);
        BaseTestActivity base = start(146).get();
        assertTrue(pollUntil(() -> passEnabled(base), 5000));
        assertTrue(text(base, R.id.tv_Functional2Instructions).contains("4.00 GB of 8.00 GB"));
        assertEquals(R.drawable.media_background, background(base));
    }

    @Test
    public void cardChoiceSkipsInternalSystemEmptyAndDataSizedVolumes() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The data directory is 3 × 262144 blocks, which is 3 GiB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 3 * 262144, 0, 0);
        // Each volume with one of these names must be skipped, even though it has space.
        for (String name : new String[] {"emulated", "self", "usbotg", "uicc0"}) {
            card(name, 4 * 262144, 262144);
        }
        // The same size as the data directory, so it must be skipped as data-sized.
        card("0000-DATA", 3 * 262144, 0);
        card("0000-NONE", 0, 0);
        Storageinfo info = new Storageinfo();
        assertTrue(info.hasStorage());
        // Storage is reported, yet no volume counts, so the total is 0.
        assertEquals(0f, info.gigabytesTotal(true), 0);
        // 2 × 262144 blocks is 2 GiB, with 1 GiB available. The same Storageinfo sees the new
        // card, so it finds volumes at call time.
        card("9C33-6BBD", 2 * 262144, 262144);
        assertTrue(info.hasStorage());
        assertEquals(2f, info.gigabytesTotal(true), 0);
        assertEquals(1f, info.gigabytesAvailable(true), 0);
    }
}
