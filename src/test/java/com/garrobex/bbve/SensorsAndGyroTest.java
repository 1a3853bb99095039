/*
 * Drives the sensor-check, proximity, light, pressure, orientation and gyroscope test screens in
 * Robolectric. Each case fits the shadow SensorManager with sensors, then starts BaseTestActivity
 * with a test ID through TestHost. It then feeds readings through send and checks band colours,
 * status texts and whether tapping Pass yields a result. Rules that depend on time are driven by
 * advancing the main looper's clock with idle instead of sleeping, so the held-for-a-second checks
 * run instantly. Every started controller is kept in started so that leave can pause it after the
 * case.
 */
package com.garrobex.bbve;

import static android.hardware.Sensor.TYPE_ACCELEROMETER;
import static android.hardware.Sensor.TYPE_GYROSCOPE;
import static android.hardware.Sensor.TYPE_LIGHT;
import static android.hardware.Sensor.TYPE_MAGNETIC_FIELD;
import static android.hardware.Sensor.TYPE_PRESSURE;
import static android.hardware.Sensor.TYPE_PROXIMITY;
import static com.garrobex.bbve.TestHost.app;
import static com.garrobex.bbve.TestHost.idle;
import static com.garrobex.bbve.TestHost.passEnabled;
import static com.garrobex.bbve.TestHost.tapPass;
import static com.garrobex.bbve.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SensorsAndGyroTest {

    /**
     * Gravity in m/s²; pose splits this magnitude between two axes.
     */
    private static final float G = 9.81f;
    /**
     * Controllers of activities started in the current case, kept so leave can pause each one.
     */
    private final List<ActivityController<BaseTestActivity>> started = new ArrayList<>();
    /**
     * The same manager whose shadow gets the sensors in start and sends the events in send, so
     * both work on what the activity registered with.
     */
    private final SensorManager sensors = app().getSystemService(SensorManager.class);

    @After
    public void leave() {
        // Runs after every case, even one whose assertion failed, so each started activity goes
        // through onPause.
        started.forEach(ActivityController::pause);
    }

    /** Fits the device with the given sensors and starts the test as the selector does. */
    private BaseTestActivity start(int testId, int... sensorTypes) {
        // Sensors are added before the activity starts so it can find them; any type left out
        // stays absent, which is how the missing-sensor case is built.
        for (int type : sensorTypes) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        ActivityController<BaseTestActivity> c = TestHost.startTest(testId);
        started.add(c);
        return c.get();
    }

    /**
     * The event is built for the default sensor of that type, so the type must have been given to
     * start; values become the event's values, three floats for the accelerometer and gyroscope.
     */
    private void send(int type, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensors.getDefaultSensor(type), values).build());
        // Runs only tasks already due, so view updates posted by the listener show without moving
        // the clock.
        idle(0);
    }

    /**
     * A view turns LimeGreen once its band, range or pose has been reached; compares resolved
     * colour ints.
     */
    private static boolean green(BaseTestActivity a, int id) {
        return ((TextView) a.findViewById(id)).getCurrentTextColor() == app().getColor(R.color.LimeGreen);
    }

    /**
     * Checks both the shown string and its resolved colour, so a right text in the wrong colour
     * still fails.
     */
    private static void assertShows(BaseTestActivity a, int id, int text, int colour) {
        assertEquals(app().getString(text), text(a, id));
        assertEquals(app().getColor(colour), ((TextView) a.findViewById(id)).getCurrentTextColor());
    }

    /**
     * Status views that read Good in both sensor-check cases; the gyroscope and pressure views
     * differ by model and are checked on their own.
     */
    private static final int[] ALWAYS_EXPECTED = {R.id.tv_accelstatus, R.id.tv_lightstatus, R.id.tv_magstatus,
            R.id.tv_proxstatus};

    @Test
    public void sensorCheckWithEveryExpectedSensorPasses() {
        // Default model with no pressure sensor added: pressure shows Not Available in white, yet
        // Pass still gives a result.
        BaseTestActivity a = start(136, TYPE_ACCELEROMETER, TYPE_PROXIMITY, TYPE_MAGNETIC_FIELD, TYPE_GYROSCOPE, TYPE_LIGHT);
        for (int id : ALWAYS_EXPECTED) {
            assertShows(a, id, R.string.tvs_SensorGood, R.color.LimeGreen);
        }
        assertShows(a, R.id.tv_gyrostatus, R.string.tvs_SensorGood, R.color.LimeGreen);
        assertShows(a, R.id.tv_pressurestatus, R.string.tvs_SensorNotAvailable, R.color.White);
        assertNotNull(tapPass(a));
    }

    @Test
    public void sensorCheckMissingGyroscopeOrPrivBarometerShowsErrorAndNoPass() {
        // Under model STV100-4 the absent gyroscope and pressure sensors both show Error in red
        // and Pass is never enabled.
        ShadowBuild.setModel("STV100-4");
        BaseTestActivity a = start(136, TYPE_ACCELEROMETER, TYPE_PROXIMITY, TYPE_MAGNETIC_FIELD, TYPE_LIGHT);
        for (int id : ALWAYS_EXPECTED) {
            assertShows(a, id, R.string.tvs_SensorGood, R.color.LimeGreen);
        }
        assertShows(a, R.id.tv_gyrostatus, R.string.tvs_SensorError, R.color.Red);
        assertShows(a, R.id.tv_pressurestatus, R.string.tvs_SensorError, R.color.Red);
        assertFalse(passEnabled(a));
    }

    /** Sends a reading and holds it for the given time. */
    private void hold(float cm, long millis) {
        // No other reading arrives while the clock advances, so this value stays the current one
        // for the whole time.
        send(TYPE_PROXIMITY, cm);
        idle(millis);
    }

    @Test
    public void proximityClosePassesAfterEachRangeIsHeldForASecond() {
        BaseTestActivity a = start(135, TYPE_PROXIMITY);
        // 0 cm held 1.1 s marks the low range alone, which is not enough for Pass; 5 cm held the
        // same time marks the high range.
        hold(0, 1100);
        assertTrue(green(a, R.id.tv_lowvalue));
        assertFalse(passEnabled(a));
        hold(5, 1100);
        assertTrue(green(a, R.id.tv_highvalue));
        assertNotNull(tapPass(a));
    }

    @Test
    public void timeOfFlightBandsCountOnlyWhenHeldAndSplitAtThreeAndEighteen() {
        ShadowBuild.setModel("STV100-4");
        BaseTestActivity a = start(135, TYPE_PROXIMITY);
        // 2.9 cm held only 0.9 s is replaced before a second passes, so low stays grey; 3 cm held
        // 1.1 s marks mid, making 3 the first mid value.
        hold(2.9f, 900);
        hold(3, 1100);
        assertFalse(green(a, R.id.tv_lowvalue));
        assertTrue(green(a, R.id.tv_midvalue));
        // 17.9 cm still falls in mid, so high stays grey; 18 cm is the first high value and shows
        // with one decimal.
        hold(17.9f, 1100);
        assertFalse(green(a, R.id.tv_highvalue));
        hold(18, 1100);
        assertTrue(green(a, R.id.tv_highvalue));
        assertEquals("18.0 cm", text(a, R.id.tvs_sensordata));
        assertFalse(passEnabled(a));
        // Low is the last of the three bands, so only now is Pass enabled.
        hold(0, 1100);
        assertTrue(green(a, R.id.tv_lowvalue));
        assertNotNull(tapPass(a));
    }

    @Test
    public void lightPassesOnceEachBandIsSeenWithBandsStartingAtFiveEightyAndAThousand() {
        BaseTestActivity a = start(137, TYPE_LIGHT);
        // Each value is the lowest of its band, and no holding time is needed: each reading counts
        // as soon as it is sent.
        for (float lux : new float[] {5, 80, 1000}) {
            send(TYPE_LIGHT, lux);
        }
        assertTrue(green(a, R.id.tv_midvalue) && green(a, R.id.tv_highvalue) && green(a, R.id.tv_ultrahighvalue));
        assertFalse(green(a, R.id.tv_lowvalue));
        assertFalse(passEnabled(a));
        // 4.9 lux is in the low band and is shown rounded to a whole number, 4.9 giving "5 Lux".
        send(TYPE_LIGHT, 4.9f);
        assertTrue(green(a, R.id.tv_lowvalue));
        assertEquals("5 Lux", text(a, R.id.tvs_sensordata));
        assertNotNull(tapPass(a));
    }

    @Test
    public void pressurePassesWithItsKilopascalMeasurementOnlyInsideFortyFiveToOneHundredTen() {
        ShadowBuild.setModel("STV100-4");
        BaseTestActivity a = start(138, TYPE_PRESSURE);
        // 450.4 hPa is 45.04 kPa and 1099.6 hPa is 109.96 kPa, showing as 45.0 and 110.0 at one
        // decimal; each must give the barometer-fail text with Pass off.
        for (float hPa : new float[] {450.4f, 1099.6f}) {
            send(TYPE_PRESSURE, hPa);
            assertEquals(app().getString(R.string.tvs_barometerfail), text(a, R.id.tv_SensorInstructions));
            assertFalse(passEnabled(a));
        }
        // 1013.25 hPa divided by 10 is 101.325 kPa, shown as "101.3 kPa"; the same number without
        // unit is the measurement extra in the pass result.
        send(TYPE_PRESSURE, 1013.25f);
        assertEquals("101.3 kPa", text(a, R.id.tvs_sensordata));
        assertEquals("101.3", tapPass(a).getStringExtra(app().getString(R.string.intent_measurement)));
    }

    /** Gravity along one axis, tilted by the given angle towards the next axis. */
    private void pose(int axis, float sign, double tiltDegrees) {
        // With axis 0, sign 1 and 10 degrees: x = 9.81·cos10° ≈ 9.661 and y = 9.81·sin10° ≈ 1.703;
        // the tilt part is always positive, on axis (axis+1) mod 3.
        float[] v = new float[3];
        v[axis] = (float) (sign * G * Math.cos(Math.toRadians(tiltDegrees)));
        v[(axis + 1) % 3] = (float) (G * Math.sin(Math.toRadians(tiltDegrees)));
        send(TYPE_ACCELEROMETER, v);
    }

    @Test
    public void orientationPassesAfterSixPosesEachWithinTenDegrees() {
        BaseTestActivity a = start(140, TYPE_ACCELEROMETER);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_orientation).getVisibility());
        // Each row holds the axis, the sign of gravity on it and the view expected to turn green
        // for that pose.
        int[][] poses = {{0, 1, R.id.tv_rightup}, {0, -1, R.id.tv_leftup}, {1, 1, R.id.tv_topup},
                {1, -1, R.id.tv_bottomup}, {2, 1, R.id.tv_faceup}, {2, -1, R.id.tv_facedown}};
        for (int[] p : poses) {
            // A 10-degree tilt leaves the view grey and a 9-degree one turns it green, so the
            // limit lies between the two.
            pose(p[0], p[1], 10);
            assertFalse(green(a, p[2]));
            pose(p[0], p[1], 9);
            assertTrue(green(a, p[2]));
        }
        assertNotNull(tapPass(a));
    }

    private static final int[] PASS_MARKS = {R.id.iv_leftpass1, R.id.iv_rightpass1, R.id.iv_leftpass2,
            R.id.iv_rightpass2, R.id.iv_leftpass3, R.id.iv_rightpass3};

    /**
     * Counts how many of the six mark images are visible.
     */
    private int marksShown(BaseTestActivity a) {
        int shown = 0;
        for (int id : PASS_MARKS) {
            shown += a.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return shown;
    }

    /** Swings each axis one way then the other, then settles just off zero. */
    private void swing(float rate, int... axes) {
        // Each axis gets a positive then a negative reading of the same rate, as separate events.
        for (int axis : axes) {
            for (float sign : new float[] {1, -1}) {
                float[] v = new float[3];
                v[axis] = sign * rate;
                send(TYPE_GYROSCOPE, v);
            }
        }
        send(TYPE_GYROSCOPE, 0.01f, 0.01f, 0.01f);
    }

    @Test
    public void gyroscopePassesAfterFourStillSecondsAndEachAxisBothWays() {
        BaseTestActivity a = start(148, TYPE_GYROSCOPE);
        // No gyroscope event is sent for 4.1 s of clock, which is enough for the stillness phase
        // to end and the rotate text to appear.
        idle(4100);
        assertEquals(app().getString(R.string.tvs_gryorotate), text(a, R.id.tv_gyroinstructions));
        // 7 rad/s on all three axes in both directions shows all six marks.
        swing(7, 0, 1, 2);
        assertEquals(app().getString(R.string.tvs_gryocomplete), text(a, R.id.tv_gyroinstructions));
        assertEquals(6, marksShown(a));
        assertNotNull(tapPass(a));
    }

    @Test
    public void gyroscopeStillnessRestartsAtOneRadianAndSwingsCountFromSixAndAHalf() {
        BaseTestActivity a = start(148, TYPE_GYROSCOPE);
        idle(3000);
        // A 1 rad/s reading after 3 s still: 3 more seconds would total 6 s, yet stability text
        // remains, so the still time restarted at this reading.
        send(TYPE_GYROSCOPE, 1, 0, 0);
        idle(3000);
        assertEquals(app().getString(R.string.tvs_gryostability), text(a, R.id.tv_gyroinstructions));
        // Readings of 0.9 stay under 1 and do not restart it; 3000 + 1100 = 4100 ms after the 1
        // rad/s reading the rotate text shows.
        send(TYPE_GYROSCOPE, 0.9f, -0.9f, 0.9f);
        idle(1100);
        assertEquals(app().getString(R.string.tvs_gryorotate), text(a, R.id.tv_gyroinstructions));
        // 6.4 rad/s on x both ways shows no mark; 6.5 rad/s shows two, one per direction, still
        // short of Pass.
        swing(6.4f, 0);
        assertEquals(0, marksShown(a));
        swing(6.5f, 0);
        assertEquals(2, marksShown(a));
        assertFalse(passEnabled(a));
    }
}
