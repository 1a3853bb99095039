/*
 * Runs TestSelectorActivity, TestSummaryActivity and the test screens they launch from end to end,
 * with results persisted through TestSuites between activity instances. answer pulls the next
 * intent started for a result and records its test ID and position. It then builds that
 * BaseTestActivity, lets a Consumer act as the tester, and feeds the finished screen's result code
 * back, after which the selector or summary starts its next test. The asserted launch and answer
 * lists thus trace the selector's sequencing of repeats, unsupported tests, going back and
 * skipping.
 */
package com.garrobex.bbve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class SelectorTest {

    private final Context app = TestHost.app();
    /**
     * Fragment containers for the seven group mini summaries, indexed in the same order as the
     * descriptors: all tests at 0, then audio, camera, notification, USB, IO at 5 and sensor at 6.
     */
    private static final int[] CONTAINERS = {R.id.fl_alltest, R.id.fl_audio, R.id.fl_cameratest, R.id.fl_notificationtests,
            R.id.fl_usbtests, R.id.fl_iotests, R.id.fl_sensortests};

    private TestSelectorActivity selector() {
        // Builds and resumes a new selector, then idles once so the work queued during setup runs.
        TestSelectorActivity s = Robolectric.buildActivity(TestSelectorActivity.class).setup().get();
        TestHost.idle(0);
        return s;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View mini(Activity s, int group) {
        // Takes an index into CONTAINERS and returns the view of the fragment placed there.
        return s.getFragmentManager().findFragmentById(CONTAINERS[group]).getView();
    }

    /** Saved results as earlier runs would leave them: pairs of test ID and status. */
    private void saveResults(Object... idsAndStatus) {
        // The current file is loaded first, so a selector must already have created it; getObject
        // gives null when no file exists.
        TestSuites saved = new TestSuites().getObject(app);
        for (int i = 0; i < idsAndStatus.length; i += 2) {
            saved.results.setTSresult((Integer) idsAndStatus[i], (TestSuites.TestStatus) idsAndStatus[i + 1], null, null, 0L);
        }
        new TestSuites().saveObject(app, saved);
    }

    /** Runs the test screen the caller started next, answers it as the tester would and returns the answer. */
    private String answer(Activity caller, List<String> launched, Consumer<BaseTestActivity> tester) {
        return answer(caller, caller, launched, tester);
    }

    /** As above, with the result going to the caller's rebuilt instance. */
    private String answer(Activity caller, Activity receiver, List<String> launched, Consumer<BaseTestActivity> tester) {
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        // Recorded as the ID, then current/total, for example 134 1/5.
        launched.add(started.getIntExtra(app.getString(R.string.intent_test), 0) + " "
                + started.getIntExtra(app.getString(R.string.intent_currenttest), 0) + "/"
                + started.getIntExtra(app.getString(R.string.intent_totaltests), 0));
        BaseTestActivity test = Robolectric.buildActivity(BaseTestActivity.class, started).setup().get();
        TestHost.idle(0);
        tester.accept(test);
        TestHost.idle(0);
        // Each tester action must finish the screen before its result is handed back.
        assertTrue(test.isFinishing());
        // The result goes to receiver, which can be a rebuilt instance rather than caller.
        shadowOf(receiver).receiveResult(started, shadowOf(test).getResultCode(), shadowOf(test).getResultIntent());
        TestHost.idle(0);
        return String.valueOf(shadowOf(test).getResultCode());
    }

    private static Consumer<BaseTestActivity> click(int id) {
        return t -> t.findViewById(id).performClick();
    }

    private static final Consumer<BaseTestActivity> MEDIA_KEYS_THEN_PASS = t -> {
        TestHost.keys(t, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN);
        t.findViewById(R.id.btn_Pass).performClick();
    };

    @Test
    public void selectorShowsAvailableCountsMiniSummariesAndTheIntro() {
        // This first selector creates the saved results file that saveResults loads.
        selector();
        saveResults(111, TestSuites.TestStatus.Pass, 112, TestSuites.TestStatus.Fail,
                125, TestSuites.TestStatus.Pass, 140, TestSuites.TestStatus.Fail);
        TestSelectorActivity s = selector();
        int[] descriptors = {R.id.tv_alltestdescriptor, R.id.tv_audiotestdescriptor, R.id.tv_cameratestdescriptor,
                R.id.tv_notificationtestsdescriptor, R.id.tvusbtestsdescriptor, R.id.tv_iotestsdescriptor,
                R.id.tv_sensortestsdescriptor};
        // 38 tests minus the 7 unsupported on the default model give 31 in all; each group shows
        // its own available count.
        int[] available = {31, 9, 4, 2, 6, 5, 5};
        // Of the four saved results, 111 pass and 112 fail fall in audio, 125 pass in notification
        // and 140 fail in sensor, so all tests shows 2 and 2.
        int[][] passFail = {{2, 2}, {1, 1}, {0, 0}, {1, 0}, {0, 0}, {0, 0}, {0, 1}};
        View content = s.findViewById(android.R.id.content);
        for (int i = 0; i < 7; i++) {
            String count = app.getString(i == 0 ? R.string.tvs_totaltests : R.string.tvs_availabletests, available[i]);
            assertTrue(text(content, descriptors[i]), text(content, descriptors[i]).contains(count));
            View mini = mini(s, i);
            assertEquals(String.valueOf(passFail[i][0]), text(mini, R.id.tv_minipassnumber));
            assertEquals(String.valueOf(passFail[i][1]), text(mini, R.id.tv_minifailnumber));
            // A pass or fail panel is visible only when its count is above zero.
            assertEquals(passFail[i][0] > 0, mini.findViewById(R.id.rl_minipass).getVisibility() == View.VISIBLE);
            assertEquals(passFail[i][1] > 0, mini.findViewById(R.id.rl_minifail).getVisibility() == View.VISIBLE);
        }
        assertEquals(app.getString(R.string.tvs_introsummary),
                ((TextView) s.getFragmentManager().findFragmentByTag("introsummary").getView()).getText().toString());
    }

    @Test
    public void groupRunRecordsEachAnswerLogsTheRunAndSurvivesANewSelector() {
        TestSelectorActivity s = selector();
        // The IO run covers nine tests, but 133, 129, 132 and 143 are unsupported, so positions
        // count out of 5.
        s.findViewById(R.id.btn_runiotests).performClick();
        List<String> launched = new ArrayList<>();
        List<String> answers = new ArrayList<>();
        // Repeat answers 22 and relaunches 134 at the same position; Fail answers 33 and moves on.
        answers.add(answer(s, launched, click(R.id.btn_Repeat)));
        answers.add(answer(s, launched, click(R.id.btn_Fail)));
        // The four unsupported tests answer 66 with no input and do not advance the position,
        // which stays at 2/5 until 131.
        for (int i = 0; i < 4; i++) {
            answers.add(answer(s, launched, t -> { }));
        }
        // Pass answers -1; back on 130 answers 55 and returns to the previous supported test, 131
        // at 2/5.
        answers.add(answer(s, launched, MEDIA_KEYS_THEN_PASS));
        answers.add(answer(s, launched, t -> TestHost.keys(t, KeyEvent.KEYCODE_BACK)));
        // Skip answers 0 for 131, 130, 128 and 141; after 141 at 5/5 the selector opens the
        // summary for group 216.
        for (int i = 0; i < 4; i++) {
            answers.add(answer(s, launched, click(R.id.btn_Skip)));
        }
        assertEquals(List.of("134 1/5", "134 1/5", "133 2/5", "129 2/5", "132 2/5", "143 2/5", "131 2/5", "130 3/5",
                "131 2/5", "130 3/5", "128 4/5", "141 5/5"), launched);
        assertEquals(List.of("22", "33", "66", "66", "66", "66", "-1", "55", "0", "0", "0", "0"), answers);
        Intent summary = shadowOf(s).getNextStartedActivity();
        assertEquals(TestSummaryActivity.class.getName(), summary.getComponent().getClassName());
        assertEquals(216, summary.getIntExtra(app.getString(R.string.intent_testgroup), 0));

        TestSuites saved = new TestSuites().getObject(app);
        // 134 ends as Fail after its repeat, and 131 keeps the Pass from its first visit even
        // though the second visit skipped it.
        assertEquals(TestSuites.TestStatus.Fail, saved.results.getresult(134));
        assertEquals(TestSuites.TestStatus.NotSupported, saved.results.getresult(133));
        assertEquals(TestSuites.TestStatus.Pass, saved.results.getresult(131));
        assertEquals(TestSuites.TestStatus.Skipped, saved.results.getresult(130));
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag(app.getString(R.string.logging_Tag));
        // There is one log line per test, plus a header and the logging_end line; the header holds
        // the version and the pass and fail counts (131 and 134) and ends with the group name.
        assertEquals(TestSuites.AllTestsNumberofTests + 2, log.size());
        assertTrue(log.get(0).msg, log.get(0).msg.contains("version 1.0, passed 1, failed 1")
                && log.get(0).msg.endsWith(TestSuites.groupnamefromID(216)));
        // Test lines follow in ID order after the header, so 131 sits at 1 + (131 − 111) = 21.
        assertTrue(log.get(21).msg, log.get(21).msg.startsWith("131 " + TestSuites.namefromID(131) + ": PASS"));
        assertEquals(app.getString(R.string.logging_end), log.get(log.size() - 1).msg);

        // A new selector reads the saved file and shows IO's one pass and one fail.
        View io = mini(selector(), 5);
        assertEquals("1", text(io, R.id.tv_minipassnumber));
        assertEquals("1", text(io, R.id.tv_minifailnumber));

        s.findViewById(R.id.btn_runnotificationtest).performClick();
        // Skip-all from the menu answers 44, ends the notification run with a toast and goes
        // straight to the summary, adding no log lines.
        assertEquals("44", answer(s, launched, t -> shadowOf(t).clickMenuItem(R.id.action_skipall)));
        assertEquals(app.getString(R.string.toast_abortsequence), ShadowToast.getTextOfLatestToast());
        assertEquals(TestSummaryActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        assertEquals(TestSuites.AllTestsNumberofTests + 2, ShadowLog.getLogsForTag(app.getString(R.string.logging_Tag)).size());
    }

    private static int icon(Activity summary, int testId) {
        // Summary rows are tagged with their test ID; the row's second child is the status icon,
        // compared by the drawable resource it was created from.
        ViewGroup row = summary.getWindow().getDecorView().findViewWithTag(testId);
        return shadowOf(((ImageView) row.getChildAt(1)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void resultsListShowsStatusIconsAndRerunsATappedTest() {
        selector();
        // In group 216, 134 failed, 130 passed, 128 is not supported and 131 has never run.
        saveResults(134, TestSuites.TestStatus.Fail, 130, TestSuites.TestStatus.Pass, 128, TestSuites.TestStatus.NotSupported);
        Intent list = new Intent(app, TestSummaryActivity.class).putExtra(app.getString(R.string.intent_testgroup), 216);
        ActivityController<TestSummaryActivity> shown = Robolectric.buildActivity(TestSummaryActivity.class, list).setup();
        TestSummaryActivity summary = shown.get();
        TestHost.idle(0);
        assertEquals(R.drawable.red_cross, icon(summary, 134));
        assertEquals(R.drawable.green_check, icon(summary, 130));
        assertEquals(R.drawable.not_applicable, icon(summary, 128));
        assertEquals(R.drawable.white_dash, icon(summary, 131));
        // A test unsupported on the model, such as 133, gets no row; the pass total counts 130
        // alone.
        assertNull(summary.getWindow().getDecorView().findViewWithTag(133));
        assertEquals("1", text(summary.getWindow().getDecorView(), R.id.tv_status_pass));

        // Tapping a row starts that test alone, as 1/1.
        summary.getWindow().getDecorView().findViewWithTag(131).performClick();
        // The list is rebuilt while the test runs, and the result reaches it before it resumes.
        Bundle state = new Bundle();
        // The new instance is only created from the saved state, not resumed, when the result is
        // delivered to it.
        shown.pause().stop().saveInstanceState(state).destroy();
        TestSummaryActivity rebuilt = Robolectric.buildActivity(TestSummaryActivity.class, list).create(state).get();
        List<String> launched = new ArrayList<>();
        assertEquals("-1", answer(summary, rebuilt, launched, MEDIA_KEYS_THEN_PASS));
        assertEquals(List.of("131 1/1"), launched);
        // On the result, the rebuilt summary finishes and starts a new summary, which shows 131
        // passed and two passes in all.
        assertTrue(rebuilt.isFinishing());
        Intent again = shadowOf(rebuilt).getNextStartedActivity();
        TestSummaryActivity updated = Robolectric.buildActivity(TestSummaryActivity.class, again).setup().get();
        TestHost.idle(0);
        assertEquals(R.drawable.green_check, icon(updated, 131));
        assertEquals("2", text(updated.getWindow().getDecorView(), R.id.tv_status_pass));
    }

    @Test
    public void selectorMenusOpenHelpHelpAppWipeAndLegal() {
        selector();
        saveResults(125, TestSuites.TestStatus.Pass);
        TestSelectorActivity s = selector();
        // The help-app item stays hidden until a package named com.garrobex.help is installed; a
        // new selector then shows it, and the item opens that package's MainActivity.
        assertFalse(shadowOf(s).getOptionsMenu().findItem(R.id.action_helpapp).isVisible());
        PackageInfo help = new PackageInfo();
        help.packageName = "com.garrobex.help";
        help.applicationInfo = new ApplicationInfo();
        help.applicationInfo.packageName = help.packageName;
        shadowOf(app.getPackageManager()).installPackage(help);
        s = selector();
        assertTrue(shadowOf(s).getOptionsMenu().findItem(R.id.action_helpapp).isVisible());
        shadowOf(s).clickMenuItem(R.id.action_helpapp);
        assertEquals("com.garrobex.help.MainActivity", shadowOf(s).getNextStartedActivity().getComponent().getClassName());

        // The notification mini summary (index 3) shows test 125's saved pass until Wipe clears
        // the results, after which it shows 0 and hides the panel.
        assertEquals(View.VISIBLE, mini(s, 3).findViewById(R.id.rl_minipass).getVisibility());
        shadowOf(s).clickMenuItem(R.id.action_wipe);
        TestHost.idle(0);
        assertEquals("0", text(mini(s, 3), R.id.tv_minipassnumber));
        assertEquals(View.INVISIBLE, mini(s, 3).findViewById(R.id.rl_minipass).getVisibility());

        // Legal opens the fns_legalwebpath string with ACTION_VIEW.
        shadowOf(s).clickMenuItem(R.id.action_legal);
        Intent legal = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, legal.getAction());
        assertEquals(app.getString(R.string.fns_legalwebpath), legal.getDataString());

        shadowOf(s).clickMenuItem(R.id.menu_instructions);
        // On the instructions screen, the text includes the app name, the pass legend isn't empty,
        // and Continue closes the screen.
        Help_Instructions_Legend instructions = Robolectric.buildActivity(Help_Instructions_Legend.class,
                shadowOf(s).getNextStartedActivity()).setup().get();
        TestHost.idle(0);
        View root = instructions.getWindow().getDecorView();
        assertTrue(text(root, R.id.tv_help2).contains(app.getString(R.string.app_name)));
        assertTrue(text(root, R.id.tv_help_pass).length() > 0);
        ArrayList<View> buttons = new ArrayList<>();
        root.findViewsWithText(buttons, app.getString(R.string.btns_continue), View.FIND_VIEWS_WITH_TEXT);
        ((Button) buttons.get(0)).performClick();
        assertTrue(instructions.isFinishing());
    }
}
