/*
 * Robolectric tests for the charger checks. The app reads the plug state from the sticky
 * ACTION_BATTERY_CHANGED broadcast and the current from a device file, and charger() sets both.
 * Since the app polls on its own thread about every 2 s, tests wait in real time with
 * TestHost.pollUntil and TestHost.poll rather than only advancing the looper. Stage results appear
 * as text and colour, and the pass intent carries peak currents in milliamps as strings.
 */
package com.garrobex.bbve;

import static com.garrobex.bbve.TestHost.idle;
import static com.garrobex.bbve.TestHost.passEnabled;
import static com.garrobex.bbve.TestHost.tapPass;
import static com.garrobex.bbve.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ChargerTest {

    /**
     * A plug extra of 0 means no charger is attached.
     */
    private static final int UNPLUGGED = 0;
    private ActivityController<BaseTestActivity> test;

    /** Leaving the screen stops the app's poll thread; the current file goes with the test's device. */
    @After
    public void leave() {
        if (test != null) {
            test.pause();
        }
        // The current file is deleted after every test, since the next test writes its own.
        new File(TestHost.app().getString(R.string.fns_currentnow)).delete();
    }

    @Test
    public void usbHostAcAndUnplugStagesPassWithTheirPeakCurrentsAsMeasurements() throws Exception {
        // Charging current is written as negative microamps, and the app reports its size in
        // milliamps, so -500000 shows as 500.
        charger(BatteryManager.BATTERY_PLUGGED_USB, -500_000);
        BaseTestActivity a = start(127);
        shows(a, R.id.tv_state_USBHost, peak(a, 500), R.color.LimeGreen);
        assertEquals(a.getString(R.string.tvs_USBHostInstruction2), text(a, R.id.tv_USBInstructions));
        // Moving to AC passes the second stage, but pass stays off until the charger is unplugged.
        charger(BatteryManager.BATTERY_PLUGGED_AC, -1_500_000);
        shows(a, R.id.tv_state_USBAC, peak(a, 1500), R.color.LimeGreen);
        assertFalse(passEnabled(a));
        charger(UNPLUGGED, 0);
        shows(a, R.id.tv_state_USB_Disc, a.getString(R.string.tvs_pass), R.color.LimeGreen);
        Intent result = tapPass(a);
        // Each peak is returned as a string in milliamps, one for each charging stage.
        assertEquals("500", result.getStringExtra(a.getString(R.string.intent_measurement)));
        assertEquals("1500", result.getStringExtra(a.getString(R.string.intent_measurement2)));
    }

    @Test
    public void quickTestPassesEachStageWithoutReadingTheCurrent() throws Exception {
        charger(UNPLUGGED, 0);
        BaseTestActivity a = start(127);
        // Turns quick mode on before any charger is attached.
        a.findViewById(R.id.btn_quicktest).performClick();
        idle(0);
        assertEquals(a.getString(R.string.btns_USBQuick_on), text(a, R.id.btn_quicktest));
        int[][] stages = {{BatteryManager.BATTERY_PLUGGED_USB, R.id.tv_state_USBHost},
                {BatteryManager.BATTERY_PLUGGED_AC, R.id.tv_state_USBAC}, {UNPLUGGED, R.id.tv_state_USB_Disc}};
        for (int[] stage : stages) {
            charger(stage[0], -900_000);
            shows(a, stage[1], a.getString(R.string.tvs_pass), R.color.LimeGreen);
        }
        // Quick mode returns no measurement extra.
        assertFalse(tapPass(a).hasExtra(a.getString(R.string.intent_measurement)));
    }

    @Test
    public void stagesGoInOrderAndPeaksAtOrBelowTheirLimitsReadTheFullTimeAndShowOrange() throws Exception {
        // Starting on AC out of order: the USB host stage comes first, so its view stays empty
        // even though the current state reads AC at 2000 mA.
        charger(BatteryManager.BATTERY_PLUGGED_AC, -2_000_000);
        BaseTestActivity a = start(127);
        until(() -> a.getString(R.string.bis_AC_Power).equals(text(a, R.id.tv_CurrentState)));
        assertEquals("", text(a, R.id.tv_state_USBHost));
        assertEquals("2000", text(a, R.id.tv_CurrentCurrent));

        // Each row gives a plug state, microamps and the stage's view. After 94 s of looper time
        // and a 2.1 s real-time poll the stage is still measuring, and one more second ends it
        // with an orange peak of 0 mA or 1000 mA.
        long[][] reads = {{BatteryManager.BATTERY_PLUGGED_USB, 0, R.id.tv_state_USBHost},
                {BatteryManager.BATTERY_PLUGGED_AC, -1_000_000, R.id.tv_state_USBAC}};
        for (long[] read : reads) {
            charger((int) read[0], read[1]);
            int view = (int) read[2];
            shows(a, view, a.getString(R.string.tvs_Measuring), R.color.Yellow);
            idle(94_000);
            TestHost.poll(2100);
            assertEquals(a.getString(R.string.tvs_Measuring), text(a, view));
            idle(1000);
            shows(a, view, peak(a, -read[1] / 1000), R.color.Orange);
        }
    }

    @Test
    public void wirelessChargeReadsItsPeakOnPrivOnly() throws Exception {
        BaseTestActivity other = TestHost.startTest(139).get();
        assertEquals(66, shadowOf(other).getResultCode());

        // Test 139 runs only on this model; on other models it ends with result code 66.
        ShadowBuild.setModel("STV100-1");
        charger(BatteryManager.BATTERY_PLUGGED_WIRELESS, -700_000);
        BaseTestActivity a = start(139);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.rl_usbtests).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_wirelesschargetests).getVisibility());
        assertEquals(a.getString(R.string.tvs_wirelesschargeinstructions), text(a, R.id.tv_ChargerInstructions));
        until(() -> passEnabled(a));
        // The status line shows the stage name and the 700 mA peak.
        assertEquals(a.getString(R.string.tvs_USBPass_status, a.getString(R.string.bis_Wireless_Charge), 700L),
                text(a, R.id.tv_chargerteststatus));
        assertEquals("700", tapPass(a).getStringExtra(a.getString(R.string.intent_measurement)));
    }

    private BaseTestActivity start(int testId) {
        test = TestHost.startTest(testId);
        return test.get();
    }

    /** The charger as the device reports it: the sticky plug state and the kernel's current file (microamps). */
    private static void charger(int plugged, long microamps) throws IOException {
        // Written as one line ending in a newline, in the form of a one-line sysfs file.
        TestHost.deviceFile(TestHost.app().getString(R.string.fns_currentnow), microamps + "\n");
        TestHost.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    private static String peak(BaseTestActivity a, long milliamps) {
        // The status text expected for a stage that passed with the given peak in milliamps.
        return a.getString(R.string.tvs_USBPass_status, a.getString(R.string.tvs_pass), milliamps);
    }

    private static void shows(BaseTestActivity a, int id, String expected, int colour) throws InterruptedException {
        // Waits for the text, then checks the colour once it has arrived.
        until(() -> expected.equals(text(a, id)));
        assertEquals(a.getColor(colour), ((TextView) a.findViewById(id)).getCurrentTextColor());
    }

    /** Waits for the app's 2 s poll thread, no longer than two polls. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // 4500 ms covers two 2 s polls with time to spare.
        assertTrue("no poll brought the expected state", TestHost.pollUntil(condition, 4500));
    }
}
