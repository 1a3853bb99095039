/*
 * Main screen that shows per-group summaries of hardware test results and runs a group's tests one
 * after another. A Launch handler picks the group's test-ID array and resets the counters.
 * StartNextTestActivity opens one test activity for a result, and onActivityResult records the
 * outcome in mResults, saves it, and moves NextTest forward, backward or not at all. It then
 * starts the next test or, at the end, writes the log and opens the summary screen. mResults is
 * the shared store: CheckResultsExist reloads it from saved state, and it is saved on each
 * recorded result and in onPause.
 */
package com.garrobex.bbve;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class TestSelectorActivity extends Activity {


    /**
     * Passed to every test activity under the activitykey extra.
     */
    public final static int ACTIVITYKEY = 100;
    public static final String logTAG = "Hardware Diag App";
    /**
     * These four keys come from string resources at class load, so MyApp's context must exist
     * first; they name the Bundle entries written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String bNextTest = MyApp.getAppContext().getString(R.string.stfs_SavedNextText);
    private static final String bTotalTests = MyApp.getAppContext().getString(R.string.stfs_SavedTotalTest);
    private static final String bLocalTestSuite = MyApp.getAppContext().getString(R.string.stfs_SavedTestSuite);
    private static final String bLocalTestGroup = MyApp.getAppContext().getString(R.string.stfs_SavedTestGroup);
    /**
     * Custom result codes a test activity may return besides RESULT_OK and RESULT_CANCELED;
     * onActivityResult maps each to a status and a move of NextTest.
     */
    public final static int RESULT_FAIL = 33;
    public final static int RESULT_REPEAT = 22;
    public final static int RESULT_SKIPALL = 44;
    public final static int RESULT_BACK = 55;
    public final static int RESULT_NOTSUPPORTED = 66;
    private static final String Fragment_TAG = "testsummaryfragmenttag";
    /**
     * Request code for every test launch; results with any other code only cause a reload of
     * mResults.
     */
    static final int TEST_RESULT_REQUEST = 500;
    private final TestSuites mTS = new TestSuites();
    private final CommonHelperClass chc = new CommonHelperClass();
    /**
     * Test-ID array of the running group; NextTest indexes into it.
     */
    private int[] LocalTestSuite;
    private int NextTest;
    /**
     * Number of positions to walk; setting it to 0 ends the sequence at the next check in
     * onActivityResult.
     */
    private int TotalTests;
    private int TestGroupID;
    /**
     * Count of not-supported tests passed over in the current run, subtracted from the position
     * shown to the user.
     */
    private int NotSupportedCurrentGroup;
    /**
     * True from a Launch call until the run ends or is aborted; it guards onResume and the final
     * log write.
     */
    private Boolean msequencerrunning = false;
    private TestSuites mResults;
    private View mview;
    /**
     * Set while Resumeactions runs; Waitforinitcomplete polls it.
     */
    private Boolean mInitializing = false;
    /**
     * Direction of travel, so that a not-supported result keeps moving the way the user was going.
     */
    private Boolean mGoingBack = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_selector);
        mview = findViewById(android.R.id.content);

        // Restores the position in a running sequence after recreation; on a fresh start the
        // fields keep their defaults.
        if (savedInstanceState != null) {
            NextTest = savedInstanceState.getInt(bNextTest);
            TotalTests = savedInstanceState.getInt(bTotalTests);
            LocalTestSuite = savedInstanceState.getIntArray(bLocalTestSuite);
            TestGroupID = savedInstanceState.getInt(bLocalTestGroup);
        }

        // Forces onPrepareOptionsMenu to run again so the help item's visibility is re-evaluated.
        invalidateOptionsMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Returning from a test activity mid-sequence must not rebuild the screen, because
        // onActivityResult drives the flow then.
        if (!msequencerrunning) {
            Resumeactions();
        }
    }

    private void Resumeactions() {

        mInitializing = true;

        // run() is called directly, so the steps execute synchronously on the calling thread. They
        // run in order: results must exist before the texts and fragments read counts from them.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                CheckResultsExist();
                setuppageinfo();
                setbuttontext();
                Updatefragments();
                mInitializing = false;
            }
        };
        runnable.run();


    }

    private void Waitforinitcomplete() {
        // Sleeps in 200 ms steps until mInitializing is cleared. It checks only after each sleep,
        // so it always waits at least 200 ms and blocks the calling thread throughout.
        do {
            try {
                Thread.sleep(200, 0);        //  sleep for 200 millisec.
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!mInitializing)
                break;
        } while (true);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists results whenever the screen leaves the foreground, including when a test
        // activity opens over it.
        mTS.saveObject(this, mResults);
    }

    /**
     * Each call replaces the fragment in its container with one built from the current counts.
     */
    private void Updatefragments() {
        FragmentActivate(R.id.fl_alltest, TestSuites.GID_All);
        FragmentActivate(R.id.fl_audio, TestSuites.GID_Audio);
        FragmentActivate(R.id.fl_cameratest, TestSuites.GID_Camera);
        FragmentActivate(R.id.fl_notificationtests, TestSuites.GID_Notification);
        FragmentActivate(R.id.fl_iotests, TestSuites.GID_IO);
        FragmentActivate(R.id.fl_usbtests, TestSuites.GID_USB);
        FragmentActivate(R.id.fl_sensortests, TestSuites.GID_Sensors);

    }


    /**
     * Each descriptor shows the group's test count minus the tests marked not supported; 10 audio
     * tests with 2 marked shows 8.
     */
    private void setuppageinfo() {
        //setup page text
        chc.UpdateTextView(mview, R.id.tv_alltestdescriptor, getString(R.string.tvs_totaltests, TestSuites.AllTestsNumberofTests - mResults.results.getnacount(TestSuites.groupselector(TestSuites.GID_All))), true);


        chc.UpdateTextView(mview, R.id.tv_audiotestdescriptor, getString(R.string.tvs_audiotests, getString(R.string.tvs_availabletests, TestSuites.AudioTestsNumberofTests - mResults.results.getnacount(TestSuites.groupselector(TestSuites.GID_Audio)))), true);
        chc.UpdateTextView(mview, R.id.tv_cameratestdescriptor, getString(R.string.tvs_cameratests, getString(R.string.tvs_availabletests, TestSuites.CameraTestsNumberofTests - mResults.results.getnacount(TestSuites.groupselector(TestSuites.GID_Camera)))), true);
        chc.UpdateTextView(mview, R.id.tv_notificationtestsdescriptor, getString(R.string.tvs_notificationtests, getString(R.string.tvs_availabletests, TestSuites.NotificationTestsNumberofTests - mResults.results.getnacount(TestSuites.groupselector(TestSuites.GID_Notification)))), true);
        chc.UpdateTextView(mview, R.id.tvusbtestsdescriptor, getString(R.string.tvs_usbtests, getString(R.string.tvs_availabletests, TestSuites.ConnectivityTestsNumberofTests - mResults.results.getnacount(TestSuites.groupselector(TestSuites.GID_USB)))), true);
        chc.UpdateTextView(mview, R.id.tv_iotestsdescriptor, getString(R.string.tvs_iotests, getString(R.string.tvs_availabletests, TestSuites.IOTestsNumberofTests - mResults.results.getnacount(TestSuites.groupselector(TestSuites.GID_IO)))), true);
        chc.UpdateTextView(mview, R.id.tv_sensortestsdescriptor, getString(R.string.tvs_sensortests, getString(R.string.tvs_availabletests, TestSuites.SensorTestsNumberofTests - mResults.results.getnacount(TestSuites.groupselector(TestSuites.GID_Sensors)))), true);


    }

    private void setbuttontext() {
        // Every group gets the same run and show-list labels, rendered from HTML in the string
        // resources.
        chc.UpdateButtontxt(mview, R.id.btn_Alltests, Html.fromHtml(getString(R.string.btns_run)), true, true);
        chc.UpdateButtontxt(mview, R.id.btn_listalltest, Html.fromHtml(getString(R.string.btns_showlist)), true, true);

        chc.UpdateButtontxt(mview, R.id.btn_AudioTests, Html.fromHtml(getString(R.string.btns_run)), true, true);
        chc.UpdateButtontxt(mview, R.id.btn_listaudiotest, Html.fromHtml(getString(R.string.btns_showlist)), true, true);

        chc.UpdateButtontxt(mview, R.id.btn_cameratests, Html.fromHtml(getString(R.string.btns_run)), true, true);
        chc.UpdateButtontxt(mview, R.id.btn_listcameratests, Html.fromHtml(getString(R.string.btns_showlist)), true, true);

        chc.UpdateButtontxt(mview, R.id.btn_runnotificationtest, Html.fromHtml(getString(R.string.btns_run)), true, true);
        chc.UpdateButtontxt(mview, R.id.btn_listnotificationtests, Html.fromHtml(getString(R.string.btns_showlist)), true, true);

        chc.UpdateButtontxt(mview, R.id.btn_runusbtests, Html.fromHtml(getString(R.string.btns_run)), true, true);
        chc.UpdateButtontxt(mview, R.id.btn_listusbtests, Html.fromHtml(getString(R.string.btns_showlist)), true, true);

        chc.UpdateButtontxt(mview, R.id.btn_runiotests, Html.fromHtml(getString(R.string.btns_run)), true, true);
        chc.UpdateButtontxt(mview, R.id.btn_listiotests, Html.fromHtml(getString(R.string.btns_showlist)), true, true);

        chc.UpdateButtontxt(mview, R.id.btn_runsensortests, Html.fromHtml(getString(R.string.btns_run)), true, true);
        chc.UpdateButtontxt(mview, R.id.btn_listsensortests, Html.fromHtml(getString(R.string.btns_showlist)), true, true);

    }

    //this ensures a non-null results object exists. Null causes problems when other activities interact with it
    private void CheckResultsExist() {
        // On first use, saved results are loaded and dropped if they were saved under a different
        // app version than the running one.
        if (mResults == null) {
            mResults = mTS.getObject(this);
            if (mResults != null) {
                if (!mResults.GetSavedVersion().equals(chc.getappversion()))
                    mResults = null;
            }
            if (mResults == null) {
                // A fresh store marks each test the device cannot run as NotSupported up front, so
                // counts and sequence totals exclude them, and is saved at once.
                mResults = new TestSuites();
                mResults.SetSavedVersion(chc.getappversion());
                for (int i = 0; i < TestSuites.AllTestsNumberofTests; i++) {
                    if (!TestSuites.CheckisTestSupported(TestSuites.AllTests[i])) {
                        mResults.results.setTSresult(TestSuites.AllTests[i], TestSuites.TestStatus.NotSupported, getString(R.string.testresultsnullmeasurement), getString(R.string.testresultsnullmeasurement), 0L);
                    }
                }


                mTS.saveObject(this, mResults);

            }
        } else {
            // An object already held is reloaded anyway, because other activities may have saved
            // newer results.
            mResults = mTS.getObject(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the sequence position so onCreate can restore it after recreation.
        outState.putInt(bNextTest, NextTest);
        outState.putInt(bTotalTests, TotalTests);
        outState.putIntArray(bLocalTestSuite, LocalTestSuite);
        outState.putInt(bLocalTestGroup, TestGroupID);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_test_selector, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Index 1 is the second item in the inflated order of menu_test_selector; it is hidden
        // when Checkforhelpapp returns false.
        if (!chc.Checkforhelpapp(this))
            menu.getItem(1).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_instructions:
                Intent intent = new Intent(this, Help_Instructions_Legend.class);
                startActivity(intent);
                break;
            case R.id.action_helpapp:
                chc.LaunchHelpApp(this);
                break;
            case R.id.action_wipe:
                // Replaces all results with a new store, saves it and redraws the summary
                // fragments; the descriptor texts are not redone here.
                mResults = new TestSuites();
                mTS.saveObject(this, mResults);
                Updatefragments();
                break;
            case R.id.action_legal:
                // Opens the legal page address from resources in whatever app handles ACTION_VIEW.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.fns_legalwebpath)));
                startActivity(browserIntent);

        }
        return super.onOptionsItemSelected(item);
    }

    public void LaunchAllTests(View view) {
        // The group ID must match the array below, because the total shown to the user subtracts
        // that group's not-supported count.
        TestGroupID = TestSuites.GID_All;
        LocalTestSuite = TestSuites.AllTests;
        NextTest = 0;
        NotSupportedCurrentGroup = 0;
        TotalTests = TestSuites.AllTestsNumberofTests;
        // Set before the first launch so the onResume after each test returns skips Resumeactions.
        msequencerrunning = true;
        StartNextTestActivity();
    }

    public void LaunchAudioTests(View view) {
        TestGroupID = TestSuites.GID_Audio;
        LocalTestSuite = TestSuites.AudioTests;
        NextTest = 0;
        NotSupportedCurrentGroup = 0;
        TotalTests = TestSuites.AudioTestsNumberofTests;
        msequencerrunning = true;
        StartNextTestActivity();
    }

    public void LaunchCameraTests(View view) {
        TestGroupID = TestSuites.GID_Camera;
        LocalTestSuite = TestSuites.CameraTests;
        NextTest = 0;
        NotSupportedCurrentGroup = 0;
        TotalTests = TestSuites.CameraTestsNumberofTests;
        msequencerrunning = true;
        StartNextTestActivity();
    }

    public void LaunchNotificationTests(View view) {
        TestGroupID = TestSuites.GID_Notification;
        LocalTestSuite = TestSuites.NotificationTests;
        NextTest = 0;
        NotSupportedCurrentGroup = 0;
        TotalTests = TestSuites.NotificationTestsNumberofTests;
        msequencerrunning = true;
        StartNextTestActivity();
    }

    public void LaunchConnectivityTests(View view) {
        // This launcher pairs the connectivity array with GID_USB, which also keys its summary
        // screen and log name.
        TestGroupID = TestSuites.GID_USB;
        LocalTestSuite = TestSuites.ConnectivityTests;
        NextTest = 0;
        NotSupportedCurrentGroup = 0;
        TotalTests = TestSuites.ConnectivityTestsNumberofTests;
        msequencerrunning = true;
        StartNextTestActivity();
    }

    public void LaunchIOTests(View view) {
        TestGroupID = TestSuites.GID_IO;
        LocalTestSuite = TestSuites.IOTests;
        NextTest = 0;
        NotSupportedCurrentGroup = 0;
        TotalTests = TestSuites.IOTestsNumberofTests;
        msequencerrunning = true;
        StartNextTestActivity();
    }

    public void LaunchSensorTests(View view) {
        TestGroupID = TestSuites.GID_Sensors;
        LocalTestSuite = TestSuites.SensorTests;
        NextTest = 0;
        NotSupportedCurrentGroup = 0;
        TotalTests = TestSuites.SensorTestsNumberofTests;
        msequencerrunning = true;
        StartNextTestActivity();
    }

    public void ShowResults(View view) {

        Intent intent = new Intent(this, TestSummaryActivity.class);

        // Maps the pressed list button to its group; any other view leaves the group extra unset.
        switch (view.getId()) {

            case R.id.btn_listalltest:
                intent.putExtra(getString(R.string.intent_testgroup), TestSuites.GID_All);
                break;
            case R.id.btn_listaudiotest:
                intent.putExtra(getString(R.string.intent_testgroup), TestSuites.GID_Audio);
                break;
            case R.id.btn_listcameratests:
                intent.putExtra(getString(R.string.intent_testgroup), TestSuites.GID_Camera);
                break;
            case R.id.btn_listnotificationtests:
                intent.putExtra(getString(R.string.intent_testgroup), TestSuites.GID_Notification);
                break;
            case R.id.btn_listusbtests:
                intent.putExtra(getString(R.string.intent_testgroup), TestSuites.GID_USB);
                break;
            case R.id.btn_listiotests:
                intent.putExtra(getString(R.string.intent_testgroup), TestSuites.GID_IO);
                break;
            case R.id.btn_listsensortests:
                intent.putExtra(getString(R.string.intent_testgroup), TestSuites.GID_Sensors);
                break;

        }
        startActivity(intent);
    }


    private void StartNextTestActivity() {
        // Reads the test at NextTest, so NextTest must be a valid index into LocalTestSuite when
        // this is called.
        int temptestid = LocalTestSuite[NextTest];
        Intent intent;
        // test 114 runs in the landscape activity on API 22 and below
        if (temptestid == TestSuites.TID_Audmic && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            intent = new Intent(this, BaseTestActivityLand.class);
        } else
            intent = new Intent(this, BaseTestActivity.class);

        intent.putExtra(getString(R.string.intent_test), temptestid);
        intent.putExtra(getString(R.string.intent_activitykey), ACTIVITYKEY);
        // The position shown skips the not-supported tests passed so far: at NextTest 3 after two
        // such tests, the activity shows 2.
        intent.putExtra(getString(R.string.intent_currenttest), NextTest + 1 - NotSupportedCurrentGroup);
        // The total shown excludes tests already marked not supported in the group: 10 tests with
        // 2 marked gives 8.
        intent.putExtra(getString(R.string.intent_totaltests), TotalTests - mResults.results.getnacount(TestSuites.groupselector(TestGroupID)));

        try {
            // Launch errors are only printed, and NextTest and the running flag are left as they
            // are.
            startActivityForResult(intent, TEST_RESULT_REQUEST);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        String measurement = getString(R.string.testresultsnullmeasurement);
        String measurement2 = getString(R.string.testresultsnullmeasurement);
        Long duration = 0L;

        // a non-empty failed test string from the test replaces the measurement
        if (data != null) {
            // Extras are read only when the test returned data; otherwise the placeholder
            // measurements and zero duration are stored.
            String failures = data.getExtras().getString(getString(R.string.intent_failedtests));
            measurement = data.getExtras().getString(getString(R.string.intent_measurement));
            measurement2 = data.getExtras().getString(getString(R.string.intent_measurement2));
            duration = data.getLongExtra(getString(R.string.intent_duration), duration);
            if (failures != null) {

                if (failures.length() > 0)
                    measurement = failures;
            }
        }
        CheckResultsExist(); //make sure mResults is available. Other activities change it, so it can be null

        if (requestCode == TEST_RESULT_REQUEST) {

            if (resultCode == RESULT_OK) {
                mGoingBack = false;

                // Pass is recorded and saved at once, so a later reload by CheckResultsExist keeps
                // it.
                mResults.results.setTSresult(LocalTestSuite[NextTest], TestSuites.TestStatus.Pass, measurement, measurement2, duration);
                mTS.saveObject(this, mResults);
                NextTest++;

            } else if (resultCode == RESULT_CANCELED) {  //skipped
                mGoingBack = false;
                // A skip rewrites the test's existing status, measurements and duration unchanged,
                // then moves on.
                mResults.results.setTSresult(LocalTestSuite[NextTest], mResults.results.getresult(LocalTestSuite[NextTest]), mResults.results.getmeasurement(LocalTestSuite[NextTest]), mResults.results.getmeasurement2(LocalTestSuite[NextTest]), mResults.results.getduration(LocalTestSuite[NextTest]));
                mTS.saveObject(this, mResults);
                NextTest++;

            } else if (resultCode == RESULT_SKIPALL) {
                mGoingBack = false;
                // Keeps the previous status but stores the new measurements. Clearing
                // msequencerrunning and zeroing TotalTests ends the run below without writing the
                // log.
                mResults.results.setTSresult(LocalTestSuite[NextTest], mResults.results.getresult(LocalTestSuite[NextTest]), measurement, measurement2, duration);
                mTS.saveObject(this, mResults);
                chc.showToast(this, getString(R.string.toast_abortsequence), false);
                msequencerrunning = false;
                TotalTests = 0;

            } else if (resultCode == RESULT_REPEAT) { //user wishes to repeat the current test
                // NextTest is unchanged, so the same test is launched again below.
                mGoingBack = false;

            } else if (resultCode == RESULT_BACK) {  //user wishes to go back to the previous test
                mGoingBack = true;
                // Stepping back from the first test zeroes TotalTests, which ends the run below
                // and opens the summary.
                NextTest--;
                if (NextTest < 0) {
                    TotalTests = 0;
                    NextTest = 0;
                }

            } else if (resultCode == RESULT_NOTSUPPORTED) {
                // The test is marked not supported and passed over in the current direction.
                // NotSupportedCurrentGroup moves with NextTest so the displayed position stays in
                // step. mGoingBack is left as is, so consecutive such tests are crossed in one
                // direction.
                mResults.results.setTSresult(LocalTestSuite[NextTest], TestSuites.TestStatus.NotSupported, measurement, measurement2, duration);
                mTS.saveObject(this, mResults);
                if (mGoingBack) {
                    NextTest--;
                    NotSupportedCurrentGroup--;
                    if (NextTest < 0) {
                        TotalTests = 0;
                        NextTest = 0;
                    }
                } else {
                    NextTest++;
                    NotSupportedCurrentGroup++;
                }

            } else if (resultCode == RESULT_FAIL) {
                mGoingBack = false;
                // Fail is recorded and saved before advancing, like a pass.
                mResults.results.setTSresult(LocalTestSuite[NextTest], TestSuites.TestStatus.Fail, measurement, measurement2, duration);
                mTS.saveObject(this, mResults);
                NextTest++;
            }


            // Once NextTest reaches TotalTests, or TotalTests was zeroed, the run ends. Results
            // are saved, the log is written only for a run not aborted by skip-all, and the
            // group's summary screen opens.
            if (NextTest < TotalTests)
                StartNextTestActivity();
            else {
                mGoingBack = false;
                mTS.saveObject(this, mResults);
                if (msequencerrunning) {
                    TestLogging l = new TestLogging();
                    l.logresults(mTS, TestSuites.groupnamefromID(TestGroupID));
                }
                msequencerrunning = false;
                Intent intent = new Intent(this, TestSummaryActivity.class);
                intent.putExtra(getString(R.string.intent_testgroup), TestGroupID);
                startActivity(intent);


            }
        }
    }

    private void FragmentActivate(int fragmentcontainerID, int TestgroupID) {
        // Create a new Fragment to be placed in the activity layout

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        final TestSummaryFragment fragment = new TestSummaryFragment();
        // Counts are taken over this group's test IDs from the current mResults, so mResults must
        // be non-null here.
        int[] TestIDlist = TestSuites.groupselector(TestgroupID) ;

        Bundle args = new Bundle();
        args.putInt(this.getString(R.string.intent_passedtests), mResults.results.getpasscount(TestIDlist));
        args.putInt(this.getString(R.string.intent_failedtests), mResults.results.getfailcount(TestIDlist));
        args.putInt(this.getString(R.string.intent_skippedtests), mResults.results.getskippedcount(TestIDlist));
        args.putInt(this.getString(R.string.intent_natests), mResults.results.getnacount(TestIDlist));
        args.putString(this.getString(R.string.intent_summarytitle), TestSuites.groupnamefromID(TestgroupID));
        // The fragment receives the four counts, the group name as its title and the mini flag.
        args.putBoolean(this.getString(R.string.intent_minimode), true);
        fragment.setArguments(args);

        // replace drops whatever fragment the container held; the fragment is tagged with the
        // group name, and each call commits its own transaction.
        fragmentTransaction.replace(fragmentcontainerID, fragment, TestSuites.groupnamefromID(TestgroupID));
        fragmentTransaction.commit();


    }


}
