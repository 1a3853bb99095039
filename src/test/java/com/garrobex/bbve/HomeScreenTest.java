package com.garrobex.bbve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void homeButtonOpensTheSelectorWithItsSevenGroups() {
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
        for (int i = 0; i < 7; i++) {
            assertNotNull(selector.getFragmentManager().findFragmentById(containers[i]));
            assertTrue(((TextView) selector.findViewById(descriptors[i])).getText().length() > 0);
        }
        homeScreen.pause(); // ends the home screen's poll thread, which would post into later tests
    }
}
