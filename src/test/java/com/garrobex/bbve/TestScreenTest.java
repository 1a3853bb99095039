/*
 * Checks the host activities that run every test, rather than any single test's logic: title,
 * position, background, rebuilding, permission requests, microphone record and playback, key tests
 * and screen-off handling. Each case starts BaseTestActivity or BaseTestActivityLand with a test
 * ID in the intent, directly or through TestHost.startTest. It then drives the activity through
 * Robolectric shadows and reads its result code, result intent, toasts and views. The result codes
 * 22 and 33 are compared as plain numbers returned by the activity.
 */
package com.garrobex.bbve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TestScreenTest {

    private final Context app = TestHost.app();

    /**
     * Reads the extra named by a string resource from the result intent; call only after the
     * activity has set a result, or getResultIntent gives nothing to read.
     */
    private String failureData(Activity test) {
        return shadowOf(test).getResultIntent().getStringExtra(app.getString(R.string.intent_failedtests));
    }

    @Test
    public void hostShowsTitlePositionAndBackgroundAndSkipAllOutsideARunSkips() {
        // Test 112 run as position 3 of 9, with an activity key of 200.
        Intent intent = new Intent(app, BaseTestActivity.class).putExtra(app.getString(R.string.intent_test), 112)
                .putExtra(app.getString(R.string.intent_currenttest), 3).putExtra(app.getString(R.string.intent_totaltests), 9)
                .putExtra(app.getString(R.string.intent_activitykey), 200);
        // Any media the test opens reports a 500 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        BaseTestActivity a = Robolectric.buildActivity(BaseTestActivity.class, intent).setup().get();
        TestHost.idle(0);
        assertEquals(TestSuites.namefromID(112), a.getActionBar().getTitle());
        // The status item is built from the current and total extras: 3 and 9 give "3 of 9".
        assertEquals("3 of 9", shadowOf(a).getOptionsMenu().findItem(R.id.menu_status).getTitle().toString());
        assertEquals(R.drawable.receiver, shadowOf(a.findViewById(R.id.rl_basetest).getBackground()).getCreatedFromResId());
        assertFalse(TestHost.passEnabled(a));
        // Skip all outside a run only cancels: result RESULT_CANCELED and the activity finishes.
        shadowOf(a).clickMenuItem(R.id.action_skipall);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void bothHostsRebuiltRunOneTest() {
        // Both hosts are checked; recreate rebuilds the activity as a configuration change does,
        // and a fragment added again on rebuild would raise the count to 2.
        for (Class<? extends Activity> host : List.of(BaseTestActivity.class, BaseTestActivityLand.class)) {
            Intent intent = new Intent(app, host).putExtra(app.getString(R.string.intent_test), 125);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(host, intent).setup();
            c.recreate();
            TestHost.idle(0);
            assertEquals(1, c.get().getFragmentManager().getFragments().stream()
                    .filter(f -> f.getId() == R.id.TestFragmentContainer).count());
        }
    }

    @Test
    public void permissionIsRequestedThenGrantedAnswers22AndRefusedAnswers0WithAToast() {
        // A fresh activity is started for each answer, so the two runs share no state.
        for (int answer : new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            BaseTestActivity a = TestHost.startTest(113).get();
            ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
            assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
            // No fragment is hosted while the permission answer is still pending.
            assertNull(a.getFragmentManager().findFragmentById(R.id.TestFragmentContainer));
            a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {answer});
            TestHost.idle(0);
            assertTrue(a.isFinishing());
            boolean granted = answer == PackageManager.PERMISSION_GRANTED;
            // Granted gives result 22 and no toast; denied gives RESULT_CANCELED (0) and the
            // permission-not-granted toast.
            assertEquals(granted ? 22 : Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
            assertEquals(granted ? null : app.getString(R.string.toast_permissionnotgranted), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeHostRecordsThePrimaryMicAndPlaysItBack() throws Exception {
        // Even samples are 0x0102 and odd ones 0x0304; the 10 ms sleep paces each read so the
        // record thread does not spin.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (i % 2 == 0 ? 0x0102 : 0x0304);
                }
                return size;
            }
        });
        // A copy-on-write list, because the playback listener adds from the app's audio thread
        // while the test reads.
        List<byte[]> played = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> played.add(bytes));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent intent = new Intent(app, BaseTestActivityLand.class).putExtra(app.getString(R.string.intent_test), 114);
        ActivityController<BaseTestActivityLand> host = Robolectric.buildActivity(BaseTestActivityLand.class, intent).setup();
        BaseTestActivityLand a = host.get();
        // Above API 22 FragmentSelector gives 114 to AudioTestMicFragment: host the API 22 fragment in its place.
        a.getFragmentManager().beginTransaction().replace(R.id.TestFragmentContainer, new AudioTestMic2Fragment()).commitNow();
        TestHost.idle(0);
        assertEquals(TestSuites.namefromID(114), a.getActionBar().getTitle());
        // Recording runs on a real thread: the sleep lets it start, then 5 s of clock runs the
        // timers it posted.
        a.findViewById(R.id.btn_record).performClick();
        Thread.sleep(200);
        TestHost.idle(5000);
        assertTrue(a.findViewById(R.id.btn_Pass).hasOnClickListeners());
        TestHost.idle(1000);
        // Waits up to 50 × 100 ms = 5 s of real time for the first played chunk.
        for (int i = 0; i < 50 && played.isEmpty(); i++) {
            Thread.sleep(100);
        }
        a.findViewById(R.id.btn_record).performClick();
        assertFalse(played.isEmpty());
        byte[] chunk = played.get(0);
        // Little-endian 0x0304 is the bytes 0x04 then 0x03; every 4-byte group must hold a zero
        // 16-bit value followed by 0x0304.
        for (int i = 0; i + 3 < chunk.length; i += 4) {
            assertEquals(0, chunk[i] | chunk[i + 1]);
            assertEquals(0x04, chunk[i + 2]);
            assertEquals(0x03, chunk[i + 3]);
        }
        // Recorded again, then left in the second before playback: nothing plays.
        a.findViewById(R.id.btn_record).performClick();
        Thread.sleep(200);
        TestHost.idle(5000);
        // Pausing in the second before playback starts; after clearing, 1 s of clock plus 0.5 s
        // real time must play nothing.
        host.pause();
        played.clear();
        TestHost.idle(1000);
        Thread.sleep(500);
        assertTrue(played.isEmpty());
    }

    @Test
    public void mediaKeysWithMuteEnablePassAndPendingKeysAreTheFailureData() {
        // Model STV100-1, test 131: up and down alone leave Pass off; Fail returns 33 with the
        // still-pending mute key as failure data.
        ShadowBuild.setModel("STV100-1");
        BaseTestActivity a = TestHost.startTest(131).get();
        TestHost.keys(a, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertFalse(TestHost.passEnabled(a));
        a.findViewById(R.id.btn_Fail).performClick();
        assertEquals(33, shadowOf(a).getResultCode());
        assertEquals(app.getString(R.string.kbs_mute), failureData(a));

        // A second run adds mute before up and down, and then Pass is enabled.
        BaseTestActivity again = TestHost.startTest(131).get();
        TestHost.keys(again, KeyEvent.KEYCODE_VOLUME_MUTE, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(TestHost.passEnabled(again));
    }

    @Test
    public void everyMainKeyboardKeyMustBePressedToEnablePass() {
        ShadowBuild.setModel("STV100-2");
        // As after the tester's tap on Run: no view holds focus (a focused button would take Enter and Space).
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        BaseTestActivity a = TestHost.startTest(132).get();
        // Every main key but right shift; afterwards only right shift is listed as pending.
        int[] keys = {KeyEvent.KEYCODE_Q, KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_T,
                KeyEvent.KEYCODE_Y, KeyEvent.KEYCODE_U, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_P,
                KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_F, KeyEvent.KEYCODE_G,
                KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_J, KeyEvent.KEYCODE_K, KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_DEL,
                KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_Z, KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_V,
                KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_M, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_SYM};
        TestHost.keys(a, keys);
        assertFalse(TestHost.passEnabled(a));
        assertEquals(app.getString(R.string.kbs_rightshift), TestHost.text(a, R.id.tv_KeysPending));
        TestHost.keys(a, KeyEvent.KEYCODE_SHIFT_RIGHT);
        assertTrue(TestHost.passEnabled(a));
        // Once all keys have been pressed, the pending text is empty.
        assertEquals("", TestHost.text(a, R.id.tv_KeysPending));
    }

    /**
     * Sends screen-off as a device delivers it to a receiver an activity registered: with that activity as
     * the context (Robolectric passes its own context instead).
     */
    private static void screenOff(Activity registeredBy) {
        // Calls each screen-off receiver directly with the activity as context, as the method
        // comment explains.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF)) {
                w.broadcastReceiver.onReceive(registeredBy, new Intent(Intent.ACTION_SCREEN_OFF));
            }
        }
        TestHost.idle(0);
    }

    @Test
    public void screenOffCountsAsThePowerKeyOnlyWhenItTurnedTheScreenOff() {
        ActivityController<BaseTestActivity> test = TestHost.startTest(141);
        BaseTestActivity a = test.get();
        // Paused while the screen is still interactive: that screen-off must not count.
        test.pause();
        screenOff(a);
        assertFalse(TestHost.passEnabled(a));
        test.resume();
        // Marking the device non-interactive before pausing makes the next screen-off count as the
        // power key.
        shadowOf(a.getSystemService(PowerManager.class)).setIsInteractive(false);
        test.pause();
        screenOff(a);
        assertTrue(TestHost.passEnabled(a));
        test.destroy();
        // Destroying the activity must leave no receiver registered with the application.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }
}
