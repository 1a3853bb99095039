/*
 * Drives the vibrator screen (test 125) and the LED screen (test 126) through their Notifications
 * button under Robolectric, stepping time with TestHost.idle between checks. The vibrator test
 * reads the shadow Vibrator. The LED tests read the notification posted under ID 0 through
 * assertLed, and all three check the instruction text and whether Pass is enabled at fixed points
 * in the run. One LED test sets the reported model with ShadowBuild first, because that model
 * shows white only.
 */
package com.garrobex.bbve;

import static com.garrobex.bbve.TestHost.idle;
import static com.garrobex.bbve.TestHost.passEnabled;
import static com.garrobex.bbve.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;
import android.text.Html;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    @Test
    public void vibratorRunsThreeSecondsThenPasses() {
        BaseTestActivity a = TestHost.startTest(125).get();
        ShadowVibrator vibrator = shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE));
        a.findViewById(R.id.btn_Notifications).performClick();
        // The screen keeps drawing while it vibrates: the instructions show, and Pass waits for the end.
        idle(100);
        // The shadow records the duration of the last vibrate call, so 3000 means one three-second
        // vibration was requested.
        assertEquals(3000L, vibrator.getMilliseconds());
        assertEquals(a.getString(R.string.tvs_VibratorTestInstructions), text(a, R.id.tv_NotificationsInstructions));
        assertFalse(passEnabled(a));
        // 100 + 3100 = 3200 ms is past the 3000 ms vibration, so Pass must now be on; at 100 ms it
        // was still off.
        idle(3100);
        assertTrue(passEnabled(a));
    }

    @Test
    public void ledPostsRedBlueGreenAndWhiteInTurnThenClearsAndPasses() {
        BaseTestActivity a = TestHost.startTest(126).get();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE));
        a.findViewById(R.id.btn_Notifications).performClick();
        idle(0);
        // While the colours cycle, the start button is disabled and the settings shortcut is
        // hidden; the start button is enabled again once the sequence ends.
        assertFalse(a.findViewById(R.id.btn_Notifications).isEnabled());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_notif_settingchk).getVisibility());
        int[][] colours = {{R.color.Red, R.string.tvs_LED_red}, {R.color.Blue, R.string.tvs_LED_blue},
                {R.color.Green, R.string.tvs_LED_green}, {R.color.White, R.string.tvs_LED_white}};
        // Each colour is posted as notification 0, with its LED colour and a title built from the
        // instruction string and the colour name, and holds for 1700 ms: red at 0, blue at 1700,
        // green at 3400 and white at 5100.
        for (int[] colour : colours) {
            String shown = a.getString(R.string.tvs_LEDTestInstructions, a.getString(colour[1]));
            assertLed(notifications.getNotification(0), a.getColor(colour[0]), shown);
            assertEquals(shown, text(a, R.id.tv_NotificationsInstructions));
            assertFalse(passEnabled(a));
            idle(1700);
        }
        // 4 × 1700 = 6800 ms of colours plus 2400 gives 9200 ms, by which point the notification
        // is cancelled and the HTML post-test text is shown as plain text.
        idle(2400);
        assertTrue(notifications.getAllNotifications().isEmpty());
        assertEquals(Html.fromHtml(a.getString(R.string.html_LEDPostTestInstructions)).toString(),
                text(a, R.id.tv_NotificationsInstructions));
        assertTrue(a.findViewById(R.id.btn_Notifications).isEnabled());
        assertTrue(passEnabled(a));

        // The settings shortcut opens the system sound settings screen.
        a.findViewById(R.id.btn_notif_settingchk).performClick();
        assertEquals("android.settings.SOUND_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void whiteOnlyLedModelPostsOneWhiteLightForTheWholeTest() {
        // On this model the screen uses a white LED only: one notification stays from the click to
        // at least 7400 ms and is gone by 7500 ms.
        ShadowBuild.setModel("STH100-1");
        BaseTestActivity a = TestHost.startTest(126).get();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE));
        a.findViewById(R.id.btn_Notifications).performClick();
        idle(0);
        Notification white = notifications.getNotification(0);
        assertLed(white, a.getColor(R.color.White),
                a.getString(R.string.tvs_LEDTestInstructions, a.getString(R.string.tvs_LED_white)));
        idle(7400);
        // assertSame shows that the very same Notification object is still posted, so nothing was
        // reposted during the run.
        assertSame(white, notifications.getNotification(0));
        idle(100);
        assertTrue(notifications.getAllNotifications().isEmpty());
        assertTrue(passEnabled(a));
    }

    /**
     * Checks the LED colour and the EXTRA_TITLE that the screen put in the notification's extras.
     */
    private static void assertLed(Notification notification, int argb, String title) {
        assertEquals(argb, notification.ledARGB);
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
