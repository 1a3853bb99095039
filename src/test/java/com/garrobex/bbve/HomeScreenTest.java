/*
 * Robolectric tests for the home screen, the test selector it opens, and the battery conditioner
 * opened by holding the battery area. Each test sets up device state before building an activity:
 * sticky ACTION_BATTERY_CHANGED broadcasts, the current-now file through TestHost.deviceFile, and
 * shadows for connectivity, Wi-Fi, telephony, Bluetooth, location and storage. The tests then read
 * back the screens' texts. Each test ends by pausing its activities, so their poll threads stop
 * before the next test. The conditioner test steps through battery states with await(), which
 * sleeps real time and moves the clock so poll results reach the views.
 */
package com.garrobex.bbve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * The application context lets a test send broadcasts and set service shadows before any
     * activity exists.
     */
    private final Context app = TestHost.app();

    /**
     * The broadcast is sticky, so an activity that registers later still gets the last state. The
     * scale is fixed at 100, so level reads as a percent.
     */
    private void battery(int level, int status, int plugged, int health) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_HEALTH, health));
    }

    @Test
    public void homeButtonOpensTheSelectorWithItsSevenGroups() {
        // Only level and scale are set here, which is all the home screen needs to start for this
        // navigation check.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 55).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ActivityController<WelcomeScreen> homeScreen = Robolectric.buildActivity(WelcomeScreen.class).setup();
        WelcomeScreen home = homeScreen.get();
        home.findViewById(R.id.btn_homescreen).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(TestSelectorActivity.class.getName(), next.getComponent().getClassName());

        TestSelectorActivity selector = Robolectric.buildActivity(TestSelectorActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        int[] containers = {R.id.fl_alltest, R.id.fl_audio, R.id.fl_cameratest, R.id.fl_notificationtests,
                R.id.fl_usbtests, R.id.fl_iotests, R.id.fl_sensortests};
        int[] descriptors = {R.id.tv_alltestdescriptor, R.id.tv_audiotestdescriptor, R.id.tv_cameratestdescriptor,
                R.id.tv_notificationtestsdescriptor, R.id.tvusbtestsdescriptor, R.id.tv_iotestsdescriptor,
                R.id.tv_sensortestsdescriptor};
        // Each of the seven groups needs both a fragment in its container and a non-empty
        // descriptor text.
        for (int i = 0; i < 7; i++) {
            assertNotNull(selector.getFragmentManager().findFragmentById(containers[i]));
            assertTrue(((TextView) selector.findViewById(descriptors[i])).getText().length() > 0);
        }
        homeScreen.pause(); // ends the home screen's poll thread, which would post into later tests
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone tall enough to leave background free to touch
    public void homeScreenShowsTheDeviceStateAfterATouch() throws Exception {
        // The current file holds -450000, which the home screen shows as "450 mA": the magnitude
        // divided by 1000.
        battery(80, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_HEALTH_GOOD);
        TestHost.deviceFile(app.getString(R.string.fns_currentnow), "-450000\n");
        File card = new File("/storage/1234-ABCD");
        card.mkdirs();
        // The arguments are total, free and available blocks. 8388608 total against 4194304
        // available is the half that appears as 16.00 of 32.00 GB. The data directory likewise
        // shows 5.00 of 10.00 GB.
        ShadowStatFs.registerStats(card, 8388608, 4194304, 4194304);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2621440, 1310720, 1310720);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Location permission is granted before setup, so the location line can read the GPS
        // provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<WelcomeScreen> home = Robolectric.buildActivity(WelcomeScreen.class).setup();
        WelcomeScreen a = home.get();

        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Lab");
        shadowOf(wifi).setRssi(-60);
        shadowOf(a.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        shadowOf(a.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Garrobex Mobile");
        a.getSystemService(BluetoothManager.class).getAdapter().enable();
        shadowOf(a.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        View version = a.findViewById(R.id.tv_welcomeversion);
        // The touch lands at the window's right edge, one pixel above the bottom of the version
        // text. The device state shows only after this touch and an idle.
        a.findViewById(R.id.fl_welcome).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                version.getRootView().getWidth() - 1, version.getBottom() - 1, 0));
        TestHost.idle(0);

        assertTrue(TestHost.text(a, R.id.tv_welcomeversion).endsWith("version 1.0"));
        assertEquals("Battery 80% Charging USB\nHealth: Good\nCurrent: 450 mA", TestHost.text(a, R.id.tv_welcomebatteryinfo));
        View mask = a.findViewById(R.id.iv_batterymask);
        // The level image's height is the mask's height scaled by the 80% level.
        assertEquals(mask.getLayoutParams().height * 80 / 100, a.findViewById(R.id.iv_batterylevel).getLayoutParams().height);
        assertEquals("Wi-Fi: Connected", TestHost.text(a, R.id.tv_wifiinfo));
        assertEquals("Lab", TestHost.text(a, R.id.tv_wifissid));
        // An RSSI of -60 picks the two-bar Wi-Fi icon.
        assertEquals(R.drawable.wifi_2bar, shadowOf(((android.widget.ImageView) a.findViewById(R.id.iv_wifi)).getDrawable()).getCreatedFromResId());
        assertEquals("Bluetooth: On", TestHost.text(a, R.id.tv_btinfo));
        assertEquals("Mobile network: LTE", TestHost.text(a, R.id.tv_networkinfo));
        assertEquals("Garrobex Mobile", TestHost.text(a, R.id.tv_carrier));
        // No NFC adapter is set up, so the NFC line reads Unavailable.
        assertEquals("NFC: Unavailable", TestHost.text(a, R.id.tv_nfcinfo));
        assertEquals("Location: On", TestHost.text(a, R.id.tv_locationinfo));
        assertEquals("Internal storage\n5.00 GB of 10.00 GB available", TestHost.text(a, R.id.tv_storageinfo));
        assertEquals("Media card\n16.00 GB of 32.00 GB available", TestHost.text(a, R.id.tv_sdcardinfo));
        home.pause();
    }

    @Test
    public void homeScreenCopesWithoutWifiInfoOrABluetoothAdapterAndNames5G() throws Exception {
        // Zero status, plug and health values must not stop the screen from starting.
        battery(50, 0, 0, 0);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Wi-Fi network info is null, and with Bluetooth unsupported the screen must still fill
        // every line.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ActivityController<WelcomeScreen> home = Robolectric.buildActivity(WelcomeScreen.class).setup();
        WelcomeScreen a = home.get();
        TestHost.poll(300);
        // Mobile data is disconnected with the SIM ready, which gives the
        // available-but-not-connected text.
        assertEquals("Mobile network: " + app.getString(R.string.nis_avail_notconnected), TestHost.text(a, R.id.tv_networkinfo));
        assertEquals("Bluetooth: Unavailable", TestHost.text(a, R.id.tv_btinfo));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, true, NetworkInfo.State.CONNECTED));
        // Pausing and resuming restarts the poll, so it reads the newly connected NR network,
        // which is named "5G".
        home.pause().resume();
        TestHost.poll(300);
        assertEquals("Mobile network: 5G", TestHost.text(a, R.id.tv_networkinfo));
        home.pause();
    }

    @Test
    public void tilesOpenTheirSettingsPageThenToast() {
        battery(50, 0, 0, 0);
        ActivityController<WelcomeScreen> home = Robolectric.buildActivity(WelcomeScreen.class).setup();
        WelcomeScreen a = home.get();
        // The Wi-Fi tile starts the Wi-Fi settings action. Its toast shows only after the main
        // looper runs.
        a.findViewById(R.id.rl_wifiinfotouch).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        TestHost.idle(0);
        assertEquals(a.getString(R.string.toast_usebackbutton), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        a.findViewById(R.id.rl_battinfotouch).performClick();
        TestHost.idle(0);
        // The battery tile records no started activity, yet it still shows the same toast.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(a.getString(R.string.toast_usebackbutton), ShadowToast.getTextOfLatestToast());
        // Nothing here answers the NFC settings page either: starting it would throw.
        ShadowToast.reset();
        // With activity checking on, starting an intent that no activity handles throws. The NFC
        // tile still ends with the toast and no started activity.
        shadowOf(a.getApplication()).checkActivities(true);
        a.findViewById(R.id.rl_nfcinfotouch).performClick();
        TestHost.idle(0);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(a.getString(R.string.toast_usebackbutton), ShadowToast.getTextOfLatestToast());
        home.pause();
    }

    /** Waits for the poll thread's update; the clock moves too, as the thread's posts need it here. */
    private static void await(String expected, Supplier<String> actual) throws InterruptedException {
        // It allows up to 100 rounds of 100 ms real sleep plus 20 ms of clock, about 10 s, before
        // the final assert reports the last value.
        for (int i = 0; i < 100 && !expected.equals(actual.get()); i++) {
            Thread.sleep(100);
            TestHost.idle(20);
        }
        assertEquals(expected, actual.get());
    }

    private static void touch(Activity a, View v, int action) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The event goes 5 px inside the view's top-left corner in window coordinates. It goes to
        // the activity so it is routed as a real touch.
        a.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at[0] + 5, at[1] + 5, 0));
    }

    @Test
    public void holdingTheBatteryOpensTheConditionerWhichDrainsChargesAndFinishes() throws Exception {
        battery(70, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, BatteryManager.BATTERY_HEALTH_GOOD);
        // A positive current of 300000 is later shown as -300 mA while discharging.
        TestHost.deviceFile(app.getString(R.string.fns_currentnow), "300000\n");
        ActivityController<WelcomeScreen> home = Robolectric.buildActivity(WelcomeScreen.class).setup();
        WelcomeScreen a = home.get();
        View batteryArea = a.findViewById(R.id.fl_batterytouch);
        touch(a, batteryArea, MotionEvent.ACTION_DOWN);
        touch(a, batteryArea, MotionEvent.ACTION_UP);
        // A press released at once opens nothing, even after 13 s.
        TestHost.idle(13000);
        assertNull(shadowOf(a).getNextStartedActivity());
        touch(a, batteryArea, MotionEvent.ACTION_DOWN);
        // A held press opens nothing at 12.9 s but opens the conditioner by 13 s, so the hold
        // threshold lies in that last 100 ms.
        TestHost.idle(12900);
        assertNull(shadowOf(a).getNextStartedActivity());
        TestHost.idle(100);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(BatteryConditioner.class.getName(), started.getComponent().getClassName());
        home.pause();

        // Frames only as the clock moves: the fade loop restarts itself. The device has a notification sound.
        ShadowChoreographer.setPaused(true);
        // Every media source reports a 500 ms duration with no preparation delay, so the alarm
        // player can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ActivityController<BatteryConditioner> conditioner = Robolectric.buildActivity(BatteryConditioner.class, started).setup();
        BatteryConditioner c = conditioner.get();
        await("70%", () -> TestHost.text(c, R.id.tv_batterycharge));
        await(c.getString(R.string.tvs_battconddischarging, -300L), () -> TestHost.text(c, R.id.tv_battcond_instruct));
        // Paused and resumed at once: the poll thread before it ends.
        Thread firstPoll = ReflectionHelpers.getField(c, "pollThread");
        conditioner.pause().resume();
        // The first poll thread must stop within 5 s of the pause. The resume starts a fresh one
        // that keeps polling.
        firstPoll.join(5000);
        assertFalse(firstPoll.isAlive());
        assertEquals(View.VISIBLE, c.findViewById(R.id.iv_graphicbar).getVisibility());
        battery(45, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, BatteryManager.BATTERY_HEALTH_GOOD);
        // The charge falls to 45% while discharging, which brings the prompt to connect the
        // charger.
        await(c.getString(R.string.tvs_battcondcon), () -> TestHost.text(c, R.id.tv_battcond_instruct));
        battery(45, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_HEALTH_GOOD);
        TestHost.deviceFile(app.getString(R.string.fns_currentnow), "-900000\n");
        // On AC with -900000 in the current file, the charging text shows 900 mA.
        await(c.getString(R.string.tvs_battcondcharging, 900L), () -> TestHost.text(c, R.id.tv_battcond_instruct));
        battery(55, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_HEALTH_GOOD);
        // Reaching 55% on the charger gives the charge-complete text and a notification with a
        // green LED and the bb_bullets icon.
        await(c.getString(R.string.tvs_battcondchargecomplete), () -> TestHost.text(c, R.id.tv_battcond_instruct));
        NotificationManager notifications = c.getSystemService(NotificationManager.class);
        await("true", () -> String.valueOf(shadowOf(notifications).size() > 0));
        assertEquals(Color.GREEN, shadowOf(notifications).getNotification(0).ledARGB);
        assertEquals(R.drawable.bb_bullets, shadowOf(notifications).getNotification(0).icon);
        // Still charged on the charger: the alarm sounds once, not on every poll.
        TestHost.pollUntil(() -> false, 500);
        AtomicInteger alarms = new AtomicInteger();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> alarms.incrementAndGet());
        // No MediaPlayer is created over a further 1.5 s of polling while the battery stays
        // charged on the charger.
        assertFalse(TestHost.pollUntil(() -> alarms.get() > 0, 1500));
        assertFalse(c.isFinishing());
        battery(55, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, BatteryManager.BATTERY_HEALTH_GOOD);
        // Unplugging after the charge completes makes the conditioner finish itself.
        await("true", () -> String.valueOf(c.isFinishing()));
        conditioner.pause();
    }
}
