/*
 * Robolectric tests for the GPS test screen. Each one opens the screen with fine location granted
 * and taps Start through start(). It feeds satellites through
 * ShadowGnssLocationManager.reportSatellites, then runs past the scan with scanOver() before
 * checking the count, the colours, the verdict and the Pass result. start() pauses the
 * Choreographer so animation frames advance only as idle() moves the clock. The @After method
 * turns normal frames back on.
 */
package com.garrobex.bbve;

import static com.garrobex.bbve.TestHost.idle;
import static com.garrobex.bbve.TestHost.passEnabled;
import static com.garrobex.bbve.TestHost.tapPass;
import static com.garrobex.bbve.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGnssLocationManager.class)
public class GpsTest {

    /**
     * The constellation ids are held as floats so each can be the first element of a satellite
     * triple {constellation, prn, snr}, as reportSatellites takes it.
     */
    private static final float GPS = GnssStatus.CONSTELLATION_GPS;
    private static final float GLONASS = GnssStatus.CONSTELLATION_GLONASS;

    /**
     * The pause is static Choreographer state that start() sets; left on, frames in later tests
     * would run only as their clock moves.
     */
    @After
    public void framesRunFreeAgain() {
        ShadowChoreographer.setPaused(false);
    }

    @Test
    public void fiveSatellitesPassWithTheirAverageSnrAsTheMeasurement() {
        BaseTestActivity a = TestHost.startTest(147, Manifest.permission.ACCESS_FINE_LOCATION).get();
        ShadowGnssLocationManager gnss = start(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_GPSprogress).getVisibility());
        assertFalse(a.findViewById(R.id.btn_gpsstart).isEnabled());
        // SNRs of 35, 30, 25, 20 and 40 sum to 150, so the average over five is 30. The GLONASS
        // satellite counts toward the five like the GPS ones.
        gnss.reportSatellites(new float[]{GPS, 3, 35}, new float[]{GPS, 7, 30}, new float[]{GPS, 12, 25},
                new float[]{GPS, 19, 20}, new float[]{GLONASS, 24, 40});
        // The progress overlay hides as soon as the first report arrives, yet Pass stays off until
        // the scan ends.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.rl_GPSprogress).getVisibility());
        assertEquals(a.getString(R.string.tvs_gpscount, 5), text(a, R.id.tv_Satcounttitle));
        assertEquals(a.getString(R.string.tvs_gpsaverage, a.getString(R.string.tvs_gpssnr), 30), text(a, R.id.tv_gpsbartitle));
        assertFalse(passEnabled(a));
        scanOver();
        assertEquals(a.getString(R.string.tvs_gpsstop), text(a, R.id.tv_gps_status));
        // When the scan ends it unregisters its status listener, leaving the shadow with none.
        assertTrue(gnss.getGpsStatusListeners().isEmpty());
        assertEquals(a.getColor(R.color.LimeGreen), background(a.findViewById(R.id.tv_Satcounttitle)));
        assertFalse(shows(a, R.string.tvs_gpsfailed));
        // The measurement extra is the average as a string, "30".
        assertEquals("30", tapPass(a).getStringExtra(a.getString(R.string.intent_measurement)));
    }

    @Test
    public void fewerThanFiveDistinctSatellitesFailAndBarsTakeTheirSnrColourBand() {
        BaseTestActivity a = TestHost.startTest(147, Manifest.permission.ACCESS_FINE_LOCATION).get();
        ShadowGnssLocationManager gnss = start(a);
        // The SNRs sit on both sides of the band bounds at 20 and 30. Prn 5 with SNR 0 is not
        // counted.
        float[][] inView = {{GPS, 1, 19.5f}, {GPS, 2, 20}, {GPS, 3, 29.5f}, {GPS, 4, 30}, {GPS, 5, 0}};
        gnss.reportSatellites(inView);
        // The same list comes in twice, yet the count stays 4. So repeats of a prn are not counted
        // twice, and neither is the zero-SNR satellite.
        gnss.reportSatellites(inView);
        assertEquals(a.getString(R.string.tvs_gpscount, 4), text(a, R.id.tv_Satcounttitle));
        // The bands trace as 19.5 Red, 20 Orange, 29.5 Orange and 30 LimeGreen. Each bound belongs
        // to the higher band.
        int[] bands = {R.color.Red, R.color.Orange, R.color.Orange, R.color.LimeGreen};
        for (int prn = 1; prn <= 4; prn++) {
            View bar = a.findViewById(R.id.sv_gpsresults).findViewWithTag(prn);
            assertEquals(a.getColor(bands[prn - 1]), background(bar.findViewById(R.id.tv_snrstrength)));
        }
        scanOver();
        assertTrue(shows(a, R.string.tvs_gpsfailed));
        assertFalse(passEnabled(a));

        // A second screen gets no report at all: the scan still ends as failed and shows a count
        // of 0.
        BaseTestActivity none = TestHost.startTest(147, Manifest.permission.ACCESS_FINE_LOCATION).get();
        start(none);
        scanOver();
        assertTrue(shows(none, R.string.tvs_gpsfailed));
        assertEquals(none.getString(R.string.tvs_gpscount, 0), text(none, R.id.tv_Satcounttitle));
    }

    @Test
    public void gpsSwitchedOffSendsTheTesterToTheLocationSettings() {
        // GPS is switched off before the screen starts, so it offers an enable button in place of
        // Start.
        shadowOf((LocationManager) TestHost.app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        BaseTestActivity a = TestHost.startTest(147, Manifest.permission.ACCESS_FINE_LOCATION).get();
        assertEquals(a.getString(R.string.tvs_gpsnotenabled), text(a, R.id.tv_GPSInstructions));
        assertEquals(a.getString(R.string.btns_GPSenable), text(a, R.id.btn_gpsstart));
        a.findViewById(R.id.btn_gpsstart).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    /** Taps Start and lets a frame pass. The slide animation restarts itself, so frames follow the test's clock. */
    private static ShadowGnssLocationManager start(BaseTestActivity a) {
        ShadowChoreographer.setPaused(true);
        a.findViewById(R.id.btn_gpsstart).performClick();
        idle(20);
        // This is the shadow the screen's LocationManager uses. Exactly one registered listener
        // shows the tap has started the scan.
        ShadowGnssLocationManager gnss = Shadow.extract(a.getSystemService(Context.LOCATION_SERVICE));
        assertEquals(1, gnss.getGpsStatusListeners().size());
        return gnss;
    }

    /** Runs past the 60 s scan; its last view updates land on the frame after the slide animation stops. */
    private static void scanOver() {
        // 61 s passes the 60 s scan. The further 20 ms is the frame that carries its last view
        // updates.
        idle(61_000);
        idle(20);
    }

    private static int background(View view) {
        // The cast expects a plain colour background. Any other drawable throws
        // ClassCastException.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static boolean shows(BaseTestActivity a, int text) {
        ArrayList<View> found = new ArrayList<>();
        // The search covers only the results scroll view, matching any view whose text contains
        // the given string.
        a.findViewById(R.id.sv_gpsresults).findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }
}
