/*
 * Checks the static tables and helpers around the test screens. These are the group tables and
 * names in TestSuites, and the support, background, fragment mode and permission of each test per
 * device model. They also cover saving and loading results, KeyMapping labels, the
 * CommonHelperClass text and button helpers, the BatteryInfo and Networkinfo mappings, and
 * OneLineReader parsing. ShadowBuild changes the reported model or manufacturer inside a test, so
 * that the model-dependent answers can be compared one after another.
 */
package com.garrobex.bbve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Context app = TestHost.app();

    /**
     * Collects, in ascending order, the IDs in AllTests that CheckisTestSupported rejects on the
     * currently set model; Set equality ignores order, so the result compares directly with
     * Set.of.
     */
    private static Set<Integer> unsupported() {
        Set<Integer> ids = new TreeSet<>();
        for (int id : TestSuites.AllTests) {
            if (!TestSuites.CheckisTestSupported(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    @Test
    public void groupsCoverEveryTestOnceWithMatchingTotalsAndDistinctNames() {
        List<Integer> inGroups = new ArrayList<>();
        Set<String> titles = new HashSet<>();
        // For each group from 211 to 217, the selector length must equal the total. 211 is the
        // all-tests group, so only 212 to 217 are gathered, and together they must hold every ID
        // exactly once.
        for (int group = 211; group <= 217; group++) {
            assertEquals(TestSuites.groupselector(group).length, TestSuites.grouptotal(group));
            titles.add(TestSuites.groupnamefromID(group));
            if (group > 211) {
                Arrays.stream(TestSuites.groupselector(group)).forEach(inGroups::add);
            }
        }
        assertEquals(7, titles.size());
        // An unknown group ID such as 999 falls back to the all-tests name and total.
        assertEquals(TestSuites.groupnamefromID(211), TestSuites.groupnamefromID(999));
        assertEquals(TestSuites.AllTestsNumberofTests, TestSuites.grouptotal(999));
        inGroups.sort(null);
        List<Integer> all = new ArrayList<>();
        Arrays.stream(TestSuites.AllTests).sorted().forEach(all::add);
        assertEquals(all, inGroups);
        // The sorted IDs must run without gaps from 111, so 38 tests cover 111 to 148.
        for (int i = 0; i < all.size(); i++) {
            assertEquals(111 + i, (int) all.get(i));
        }
        Set<String> names = new HashSet<>();
        for (int id : TestSuites.AllTests) {
            names.add(TestSuites.namefromID(id));
        }
        // There are 38 distinct names, one per test, and none equals the no-selection name.
        assertEquals(38, names.size());
        assertFalse(names.contains(app.getString(R.string.tns_none)));
        assertEquals(app.getString(R.string.tns_none), TestSuites.namefromID(TestSuites.TID_NoTestSelection));
    }

    @Test
    public void supportBackgroundsAndSubtestModesFollowTheModel() {
        // On the default model seven tests are unsupported, test 111 has no background (-1), and
        // test 131's fragment gets mode 3.
        assertEquals(Set.of(115, 129, 132, 133, 138, 139, 143), unsupported());
        assertEquals(-1, TestSuites.selectbackground(111));
        assertEquals(R.drawable.no_sim_background, TestSuites.selectbackground(142));
        assertEquals(3, TestSuites.FragmentSelector(131).getArguments().getInt(app.getString(R.string.intent_mode)));
        // This model supports everything except 115, has its own speaker and receiver backgrounds,
        // and runs 131 in mode 0.
        ShadowBuild.setModel("STV100-1");
        assertEquals(Set.of(115), unsupported());
        assertEquals(R.drawable.loudspeaker, TestSuites.selectbackground(111));
        assertEquals(-1, TestSuites.selectbackground(121));
        assertEquals(R.drawable.receiver, TestSuites.selectbackground(112));
        assertEquals(0, TestSuites.FragmentSelector(131).getArguments().getInt(app.getString(R.string.intent_mode)));
        ShadowBuild.setModel("STV100-3");
        assertEquals(Set.of(115, 139), unsupported());
        // This model drops 124 on top of the default seven and uses another speaker background for
        // 111.
        ShadowBuild.setModel("STH100-2");
        assertEquals(Set.of(115, 124, 129, 132, 133, 138, 139, 143), unsupported());
        assertEquals(R.drawable.loudspeaker_dtek50, TestSuites.selectbackground(111));

        // Under the model set last, no two tests may share a fragment class and mode. Map.put
        // returns the earlier ID on a clash, which fails assertNull with both IDs in the message.
        Map<String, Integer> modes = new HashMap<>();
        for (int id : TestSuites.AllTests) {
            android.app.Fragment f = TestSuites.FragmentSelector(id);
            String key = f.getClass().getSimpleName() + " " + f.getArguments().getInt(app.getString(R.string.intent_mode));
            assertNull(key + " of " + id + " and " + modes.get(key), modes.put(key, id));
        }
        // Test 139's mode is read under the literal key Mode; -1 comes back if that key is absent.
        assertEquals(1, TestSuites.FragmentSelector(139).getArguments().getInt("Mode", -1));
    }

    @Test
    public void onlyMicCameraWifiAndGpsTestsNeedARuntimePermission() {
        Map<Integer, String> needed = new HashMap<>();
        for (int id : new int[] {113, 114, 115, 118}) {
            needed.put(id, android.Manifest.permission.RECORD_AUDIO);
        }
        for (int id : new int[] {121, 122, 123, 124}) {
            needed.put(id, android.Manifest.permission.CAMERA);
        }
        needed.put(144, android.Manifest.permission.ACCESS_FINE_LOCATION);
        needed.put(147, android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Every test reports exactly one entry: its runtime permission from the map above, or the
        // permissions_none string for every other test.
        for (int id : TestSuites.AllTests) {
            String[] p = TestSuites.permissionrequired(id);
            assertEquals(1, p.length);
            assertEquals(String.valueOf(id), needed.getOrDefault(id, app.getString(R.string.permissions_none)), p[0]);
        }
    }

    @Test
    public void resultsSaveAndLoadWithCountsByIdAndTimeInMilliseconds() throws Exception {
        TestSuites ts = new TestSuites();
        // A fresh TestSuites counts all 38 tests as skipped.
        assertEquals(38, ts.results.getskippedcount(TestSuites.AllTests));
        // The time is passed as 2,750,000,000 and read back as 2750, so it is divided by 1,000,000
        // along the way.
        ts.results.setTSresult(148, TestSuites.TestStatus.Pass, "12", "3", 2_750_000_000L);
        ts.results.setTSresult(111, TestSuites.TestStatus.Fail, "x", null, 0L);
        ts.results.setTSresult(130, TestSuites.TestStatus.NotSupported, null, null, 0L);
        ts.SetSavedVersion("1.0");
        // saveObject writes the object it is given; the new TestSuites it is called on only
        // supplies the method.
        assertTrue(new TestSuites().saveObject(app, ts));

        TestSuites loaded = new TestSuites().getObject(app);
        assertEquals("1.0", loaded.GetSavedVersion());
        assertEquals(TestSuites.TestStatus.Pass, loaded.results.getresult(148));
        // 148 counts in SensorTests, 111 in AudioTests and 130 in IOTests; the three results set
        // leave 38 − 3 = 35 skipped.
        assertEquals(1, loaded.results.getpasscount(TestSuites.SensorTests));
        assertEquals(0, loaded.results.getpasscount(TestSuites.IOTests));
        assertEquals(1, loaded.results.getfailcount(TestSuites.AudioTests));
        assertEquals(1, loaded.results.getnacount(TestSuites.IOTests));
        assertEquals(35, loaded.results.getskippedcount(TestSuites.AllTests));
        assertEquals("12", loaded.results.getmeasurement(148));
        // A null second measurement reads back as the testresultsnullmeasurement string.
        assertEquals(app.getString(R.string.testresultsnullmeasurement), loaded.results.getmeasurement2(111));
        assertEquals(2750L, (long) loaded.results.gettesttime(148));
        // Pass, Fail and NotSupported map to PASS, FAIL and N/A, and a test never set (112) maps
        // to SKIPPED.
        assertEquals(List.of("PASS", "FAIL", "N/A", "SKIPPED"), List.of(loaded.results.getresultstr(148),
                loaded.results.getresultstr(111), loaded.results.getresultstr(130), loaded.results.getresultstr(112)));

        ts.SetSavedVersion(null);
        new TestSuites().saveObject(app, ts);
        // A null version is saved and loads back as the empty string.
        assertEquals("", new TestSuites().getObject(app).GetSavedVersion());
        // Results are stored in the cache directory under fns_results; unreadable content, or no
        // file at all, makes getObject return null.
        File saved = new File(app.getCacheDir(), app.getString(R.string.fns_results));
        Files.writeString(saved.toPath(), "not results");
        assertNull(new TestSuites().getObject(app));
        assertTrue(saved.delete());
        assertNull(new TestSuites().getObject(app));
    }

    @Test
    public void keyLabelsMapCodesAndNeverOverlap() {
        KeyMapping keys = new KeyMapping();
        String up = app.getString(R.string.kbs_volumeup);
        // With the last flag false, key down and key up append ,Key Pressed and ,Key Released to
        // the label, and any other action gives the bare label.
        assertEquals(up + ",Key Pressed", keys.GetKeycode(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_DOWN, false));
        assertEquals(up + ",Key Released", keys.GetKeycode(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_UP, false));
        assertEquals(up, keys.GetKeycode(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_MULTIPLE, false));
        // With the flag true, power and headset hook give the shared POWERKEY and MEDIAKEY labels,
        // and KEYCODE_4 gives $ followed by a space.
        assertEquals(KeyMapping.POWERKEY, keys.GetKeycode(KeyEvent.KEYCODE_POWER, KeyEvent.ACTION_DOWN, true));
        assertEquals(KeyMapping.MEDIAKEY, keys.GetKeycode(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_DOWN, true));
        assertEquals("$ ", keys.GetKeycode(KeyEvent.KEYCODE_4, KeyEvent.ACTION_DOWN, true));
        // An unmapped key such as the camera key gives an empty string.
        assertEquals("", keys.GetKeycode(KeyEvent.KEYCODE_CAMERA, KeyEvent.ACTION_DOWN, false));

        List<String> labels = new ArrayList<>(Arrays.asList(keys.MainKeyTest));
        labels.addAll(Arrays.asList(keys.MediaKeyTest));
        labels.add(KeyMapping.POWERKEY);
        labels.add(KeyMapping.MEDIAKEY);
        // No label may contain another, so a substring search for one label never matches inside a
        // different one; a == b only skips pairing an entry with itself.
        for (String a : labels) {
            for (String b : labels) {
                assertTrue(a + "/" + b, a == b || !a.contains(b));
            }
        }
        // In the joined MainKeyTest, each label's first index must be its own offset: for labels
        // of lengths 3 and 5, the second must first appear at 3.
        String pending = String.join("", keys.MainKeyTest);
        int at = 0;
        for (String label : keys.MainKeyTest) {
            assertEquals(label, at, pending.indexOf(label));
            at += label.length();
        }
    }

    @Test
    public void textHelpersUpdateRemoveFirstOccurrenceAndScaleButtons() {
        CommonHelperClass chc = new CommonHelperClass();
        LinearLayout root = new LinearLayout(app);
        TextView tv = new TextView(app);
        tv.setId(R.id.tv_keystatus);
        Button button = new Button(app);
        button.setId(R.id.btn_record);
        root.addView(tv);
        root.addView(button);
        Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(root);
        TestHost.idle(20);
        // Appending with false leaves the view invisible.
        chc.AppendTextView(root, R.id.tv_keystatus, "abcab", false);
        assertEquals(View.INVISIBLE, tv.getVisibility());
        assertTrue(chc.CheckTextViewforString(root, R.id.tv_keystatus, "ca"));
        // Only the first ab of abcab is removed, leaving cab, and the remaining length, 3, is
        // returned; text that is absent leaves the view unchanged and still returns 3.
        assertEquals(3, chc.RemoveTextfromTextView(root, R.id.tv_keystatus, "ab"));
        assertEquals("cab", tv.getText().toString());
        assertEquals(3, chc.RemoveTextfromTextView(root, R.id.tv_keystatus, "zz"));
        // This update is posted: the view still reads cab until the queue runs, then it shows the
        // new text and becomes visible.
        chc.UpdateTextView(root, R.id.tv_keystatus, "posted", true);
        assertEquals("cab", tv.getText().toString());
        TestHost.idle(0);
        assertEquals("posted", tv.getText().toString());
        assertEquals(View.VISIBLE, tv.getVisibility());

        float density = app.getResources().getDisplayMetrics().density;
        // The text size drops as the text grows: 3 characters give 16, 8 give 14, 10 give 11 and
        // 13 give 10, each multiplied by the screen density to get pixels.
        String[] texts = {"Run", "Showlist", "Run tests!", "Show the list"};
        int[] sizes = {16, 14, 11, 10};
        for (int i = 0; i < texts.length; i++) {
            chc.UpdateButtontxt(root, R.id.btn_record, android.text.Html.fromHtml(texts[i]), true, true);
            assertEquals(texts[i], sizes[i] * density, button.getTextSize(), 0.01);
        }

        ShadowBuild.setManufacturer("BlackBerry");
        ShadowBuild.setModel("BlackBerry STV100-1");
        // When the model already starts with the manufacturer, true strips that prefix and keeps
        // the leading space; for a plain model, false prefixes the manufacturer and true returns
        // the model alone.
        assertEquals(" STV100-1", CommonHelperClass.getDeviceName(true));
        ShadowBuild.setModel("STV100-1");
        assertEquals("BlackBerry STV100-1", CommonHelperClass.getDeviceName(false));
        assertEquals("STV100-1", CommonHelperClass.getDeviceName(true));
    }

    @Test
    public void batteryInfoMapsHealthPlugStateLevelAndCurrent() throws Exception {
        int[][] cases = {
                {BatteryManager.BATTERY_HEALTH_COLD, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_STATUS_FULL},
                {BatteryManager.BATTERY_HEALTH_DEAD, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING},
                {BatteryManager.BATTERY_HEALTH_OVERHEAT, BatteryManager.BATTERY_PLUGGED_WIRELESS, BatteryManager.BATTERY_STATUS_NOT_CHARGING},
                {BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE, 0, BatteryManager.BATTERY_STATUS_DISCHARGING},
                {BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE, 0, BatteryManager.BATTERY_STATUS_UNKNOWN},
                {BatteryManager.BATTERY_HEALTH_UNKNOWN, 0, BatteryManager.BATTERY_STATUS_UNKNOWN}};
        int[] health = {R.string.bis_health_cold, R.string.bis_health_dead, R.string.bis_health_Overheat,
                R.string.bis_health_Overvoltage, R.string.bis_health_unspecified, R.string.bis_health_unknown};
        int[] source = {R.string.bis_USB_Power, R.string.bis_AC_Power, R.string.bis_Wireless_Charge,
                R.string.bis_no_connection, R.string.bis_no_connection, R.string.bis_no_connection};
        // current_now holds 450000, and BatteryInfo reports it as -450: divided by 1000, with the
        // sign turned.
        TestHost.deviceFile(app.getString(R.string.fns_currentnow), "450000\n");
        BatteryInfo info = new BatteryInfo();
        for (int i = 0; i < cases.length; i++) {
            // Sent sticky, so that the next Refresh finds the latest state.
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_HEALTH, cases[i][0])
                    .putExtra(BatteryManager.EXTRA_PLUGGED, cases[i][1]).putExtra(BatteryManager.EXTRA_STATUS, cases[i][2])
                    .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 150));
            info.Refresh(app);
            assertEquals(app.getString(health[i]), info.BatteryHealth);
            assertEquals(app.getString(source[i]), info.ChargePlugstr);
            // Full and charging count as charging, while not charging, discharging and unknown do
            // not; plugged 0 maps to no connection.
            assertEquals(app.getString(i < 2 ? R.string.bis_charging : R.string.bis_not_charging), info.ChargeState);
        }
        // Level 50 of scale 150 gives 50 × 100 / 150 = 33.3, shown as 33% and stored as 33.
        assertEquals("33%", info.BatteryPercentage);
        assertEquals(33, info.BatteryPercentageint);
        assertEquals(-450L, (long) info.BatteryCurrent);
    }

    @Test
    public void wifiIconStepsDownAtMinus55Minus70AndMinus100() {
        Networkinfo network = new Networkinfo();
        // -54 gives full bars, -55 and -69 two bars, -70 and -99 one bar, and -100 none; 0 also
        // gives none.
        int[] rssi = {0, -54, -55, -69, -70, -99, -100};
        int[] icon = {R.drawable.wifi_0bar, R.drawable.wifi_full, R.drawable.wifi_2bar, R.drawable.wifi_2bar,
                R.drawable.wifi_1bar, R.drawable.wifi_1bar, R.drawable.wifi_0bar};
        for (int i = 0; i < rssi.length; i++) {
            assertEquals(String.valueOf(rssi[i]), icon[i], network.selectwifiicon(rssi[i]));
        }
    }

    @Test
    public void oneLineReaderReadsTheFirstLineAndGivesZeroOnAnyError() throws Exception {
        // Only the first line is read, with the surrounding spaces ignored: 1500000, or 1500 when
        // the flag divides by 1000.
        File f = TestHost.deviceFile("/sys/class/power_supply/test/value", " 1500000 \n2\n");
        assertEquals(1500L, OneLineReader.getValue(f, true));
        assertEquals(1500000L, OneLineReader.getValue(f, false));
        Files.writeString(f.toPath(), "-2000\n");
        // -2000 / 1000 = -2, so negative values keep their sign.
        assertEquals(-2L, OneLineReader.getValue(f, true));
        // Empty, non-numeric and decimal content give 0 instead of throwing, and so does a missing
        // file.
        for (String bad : new String[] {"", "abc\n", "12.5\n"}) {
            Files.writeString(f.toPath(), bad);
            assertEquals(bad, 0L, OneLineReader.getValue(f, false));
        }
        assertEquals(0L, OneLineReader.getValue(new File("/sys/class/power_supply/test/missing"), true));
    }
}
