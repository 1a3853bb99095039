/*
 * Builds a screen that lists the tests of one group, each row showing the test name and an icon
 * for its stored status, beneath a summary fragment with the group's counts. Stored results are
 * loaded into Results before the rows and the fragment are built, and the layout is built once,
 * lazily, from onResume. Tapping a row records its test ID in ActiveTestID and starts the test
 * activity for a result. onActivityResult writes the returned status into Results, saves it, and
 * restarts this activity so every row and count is redrawn. The scroll position is kept in a
 * static field so it survives that restart.
 */
package com.garrobex.bbve;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class TestSummaryActivity extends Activity implements View.OnClickListener {

    private static final int ACTIVITYKEY = 200;
    /**
     * Used only as the Bundle key under which ActiveTestID is saved and restored.
     */
    private static final String bactiveTest = MyApp.getAppContext().getString(R.string.stfs_SavedNextText);
    private static final int fragmentcontainerID = 123456; //ensuring this is a unique number to the app
    private static final String Fragment_TAG = "testsummaryfragmenttag";
    /**
     * Static so the value outlives the instance that finish() ends in onActivityResult; the new
     * instance reads it back in onResume.
     */
    private static int mpreviousscrollY;
    private Boolean mLayoutCreated;
    private ImageButton apphelpbutton;
    /**
     * Stored results backing the icons and counts; loaded in createlayout, or in onActivityResult
     * when a result arrives before the layout exists.
     */
    private TestSuites Results;
    private ScrollView mscrollView;

    private int TOP_MARGIN = 20;
    private int BOTTOM_MARGIN = 20;
    private int IMAGESIZE_SQ = 170;

    private final CommonHelperClass chc = new CommonHelperClass();
    private final TestSuites mTS = new TestSuites();
    /**
     * ID of the test last started from this screen; 0 means none has been picked yet.
     */
    private int ActiveTestID= 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            ActiveTestID = savedInstanceState.getInt(bactiveTest);
        }
        // Makes the first onResume build the layout; later resumes reuse it.
        mLayoutCreated = false;

        // Apply scale factor to accommodate for the DPI on the device
        TOP_MARGIN = (int) (TOP_MARGIN * chc.GetScreenSacleFactor(this));
        // Each instance starts from the declared 20, 20 and 170, so scaling never compounds; a
        // factor of 1.5 gives margins of 30 and an icon of 255, with the cast dropping any
        // fraction.
        BOTTOM_MARGIN = (int) (BOTTOM_MARGIN * chc.GetScreenSacleFactor(this));
        IMAGESIZE_SQ = (int) (IMAGESIZE_SQ * chc.GetScreenSacleFactor(this));
    }

    /**
     * Reads the test group from the launching intent, falling back to GID_All when the extra is
     * absent, and builds a frame for the summary fragment above a scroll view of rows.
     */
    private void createlayout() {
        Intent intent = getIntent();
        int TestgroupID = intent.getIntExtra(getString(R.string.intent_testgroup),TestSuites.GID_All);
        int[] TestIDlist = TestSuites.groupselector(TestgroupID);
        // The loop below reads TestIDlist up to Totaltests, so grouptotal must not exceed the
        // length of the array groupselector returns.
        int Totaltests = TestSuites.grouptotal(TestgroupID);

        LinearLayout MainlinLayout = new LinearLayout(this);
        MainlinLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        MainlinLayout.setPadding((int)getResources().getDimension(R.dimen.activity_horizontal_margin),(int)getResources().getDimension(R.dimen.activity_vertical_margin),(int)getResources().getDimension(R.dimen.activity_horizontal_margin),0);

        setContentView(MainlinLayout, linLayoutParam);

        FrameLayout.LayoutParams framelayoutparam = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        RelativeLayout.LayoutParams leftMarginParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        leftMarginParams.setMarginStart(25);
        leftMarginParams.topMargin = TOP_MARGIN;
        leftMarginParams.bottomMargin = BOTTOM_MARGIN;
        leftMarginParams.setMarginEnd(350);

        RelativeLayout.LayoutParams rightMarginParams = new RelativeLayout.LayoutParams(IMAGESIZE_SQ, IMAGESIZE_SQ);
        rightMarginParams.rightMargin = 50;
        rightMarginParams.topMargin = TOP_MARGIN;
        rightMarginParams.bottomMargin = BOTTOM_MARGIN;
        rightMarginParams.alignWithParent = true;
        rightMarginParams.addRule(RelativeLayout.ALIGN_PARENT_END);


        FrameLayout.LayoutParams scrolllayoutparams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        scrolllayoutparams.topMargin = 100;
        scrolllayoutparams.bottomMargin = 10;


        // Must run before FragmentActivate, which reads its counts from Results.
        Results = mTS.getObject(this);

        if (Results == null)
        { Results = new TestSuites();}


        final FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setLayoutParams(framelayoutparam);
        // The fixed ID lets FragmentActivate add the fragment into this frame.
        frameLayout.setId(fragmentcontainerID);
        MainlinLayout.addView(frameLayout);
        MainlinLayout.setBackgroundResource(R.drawable.line_lightpadding);

        FragmentActivate(frameLayout.getId(), TestgroupID);

        LinearLayout linLayout = new LinearLayout(this);
        linLayout.setOrientation(LinearLayout.VERTICAL);
        mscrollView = new ScrollView(this);
        mscrollView.setLayoutParams(scrolllayoutparams);
        MainlinLayout.addView(mscrollView);
        mscrollView.addView(linLayout);

        LinearLayout.LayoutParams emptyLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 50);

        for (int i = 0; i < Totaltests; i++)
        {
            // Unsupported tests get no row, so rows can be fewer than Totaltests.
            if (TestSuites.CheckisTestSupported(TestIDlist[i]))
            {
                RelativeLayout relativeLayout = new RelativeLayout(this);
                relativeLayout.setBackground(getResources().getDrawable(R.drawable.line_lightpadding, getTheme()));
                linLayout.addView(relativeLayout);

                TextView tv = new TextView(this);
                tv.setText(TestSuites.namefromID(TestIDlist[i]));
                tv.setLayoutParams(leftMarginParams);

                // Names longer than 30 characters get 18 dip text, shorter ones 20.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,localtextscale(tv.getText().length()));
                tv.setMaxWidth((int)(0.8 * getscreenwidth()));
                tv.setGravity(Gravity.CENTER);
                tv.setBackground(getResources().getDrawable(R.drawable.back_noborder, getTheme()));
                // The tag carries the test ID that onClick casts back to an int.
                relativeLayout.setTag(TestIDlist[i]);
                relativeLayout.addView(tv);
                relativeLayout.setOnClickListener(this);

                ImageView img = new ImageView(this);
                img.setLayoutParams(rightMarginParams);
                // The icon comes from the status stored for this test ID in Results.
                img.setImageResource(Selectimage(Results.results.getresult(TestIDlist[i])));
                img.setScaleType(ImageView.ScaleType.FIT_XY);
                relativeLayout.addView(img);
            }
        }

        // A 50-pixel blank strip below the last row.
        LinearLayout emptylayout = new LinearLayout(this);
        linLayout.addView(emptylayout, emptyLayoutParam);

        // Information icon that launches the help application
        if (chc.Checkforhelpapp(this)) {
            // Added only when chc reports the help app, so apphelpbutton stays null otherwise and
            // onClick never matches it.
            LinearLayout.LayoutParams tvLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            TextView tv_help = new TextView(this);
            tv_help.setLayoutParams(tvLayoutParam);
            linLayout.addView(tv_help);
            tv_help.setGravity(Gravity.CENTER);
            tv_help.setText(getString(R.string.tvs_helpdiag, "BlackBerry Help"));
            LinearLayout.LayoutParams buttonLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonLayoutParam.gravity = Gravity.CENTER;
            buttonLayoutParam.topMargin = 10;
            buttonLayoutParam.bottomMargin = 50;
            apphelpbutton = new ImageButton(this);
            apphelpbutton.setLayoutParams(buttonLayoutParam);
            linLayout.addView(apphelpbutton);
            apphelpbutton.setBackground(chc.HelpIcon);
            apphelpbutton.setOnClickListener(this);
        }
        mLayoutCreated = true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The layout persists across pause and resume, so it is built only on the first resume.
        if (!mLayoutCreated)
        { createlayout();}

        // Posted so the scroll runs after layout; before then the content has no height and
        // ScrollView would clamp the offset to 0.
        mscrollView.post(new Runnable() {
            @Override
            public void run() {
                mscrollView.scrollTo(0, mpreviousscrollY);
            }
        });
    }

    /**
     * For example a 31-character name gives 18 and a 30-character name gives 20.
     */
    private int localtextscale(int strlength)
    {
        if (strlength>30)
        {return 18;}
        else
            return 20;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putInt(bactiveTest, ActiveTestID);
    }

    @Override
    protected void onPause()
    {
        // Saved before each pause, including the pause before finish() in onActivityResult, so the
        // rebuilt screen reopens at the same spot.
        mpreviousscrollY = mscrollView.getScrollY();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_test_summary, menu);
        return super.onCreateOptionsMenu(menu);
    }

    // Hides the help menu entry when no help application is installed
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if(!chc.Checkforhelpapp(this)) {
            // Hides whichever item sits at index 1 of the inflated menu.
            menu.getItem(1).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_instructions:
                Intent intent = new Intent(this, Help_Instructions_Legend.class);
                startActivity(intent);
                break;

            case R.id.action_helpapp:
                chc.LaunchHelpApp(this);
                break;

            // Action to open the legal webpage
            case R.id.action_legal:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.fns_legalwebpath)));
                startActivity(browserIntent);
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    // Selects the appropriate icon for the test results
    private int Selectimage(TestSuites.TestStatus status)
    {
        // Fail maps to a cross, Pass to a check, NotSupported to a not-applicable icon, and any
        // other status, including null, to a dash.
        return status == TestSuites.TestStatus.Fail ? R.drawable.red_cross :
                status == TestSuites.TestStatus.Pass ? R.drawable.green_check :
                        status == TestSuites.TestStatus.NotSupported ? R.drawable.not_applicable : R.drawable.white_dash ;

    }

    /**
     * Width in pixels of the default display, used to cap each name label at 80% of it.
     */
    private int getscreenwidth()
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        return(displayMetrics.widthPixels);
    }

    @Override
    public void onClick(View v) {

        // Any other clicked view is a test row whose tag holds its test ID.
        if (v == apphelpbutton)
        { chc.LaunchHelpApp(this);} //launches help application

        else
        { ActiveTestID = (int) v.getTag(); //takes the individual test ID
            // The ID is stored first so onActivityResult knows which test the result belongs to.
            StartTestActivity();}
    }

    private void StartTestActivity() {
        Intent intent;
        // The microphone/audio test on API 22 or lower opens BaseTestActivityLand; everything else
        // opens BaseTestActivity.
        if (ActiveTestID == TestSuites.TID_Audmic && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
        { intent = new Intent(this, BaseTestActivityLand.class);}
        else { intent = new Intent(this, BaseTestActivity.class);}

        intent.putExtra(getString(R.string.intent_test), ActiveTestID);
        intent.putExtra(getString(R.string.intent_activitykey), ACTIVITYKEY);
        // Current test 1 of 1 total, so the test runs on its own rather than as part of a
        // sequence.
        intent.putExtra(getString(R.string.intent_currenttest), 1);
        intent.putExtra(getString(R.string.intent_totaltests), 1);
        startActivityForResult(intent, TestSelectorActivity.TEST_RESULT_REQUEST);
    }


    //callback from the test activity
    @Override
    protected void onActivityResult (int requestCode, int resultCode,
                                     Intent data)
    {
        String measurement = getString(R.string.testresultsnullmeasurement) ;
        String measurement2 = getString(R.string.testresultsnullmeasurement) ;
        // Defaults kept when no data is returned: the null-measurement string and a zero duration.
        Long duration = Long.valueOf(0);

        if ( data != null)
        {
            String failures =data.getExtras().getString(getString(R.string.intent_failedtests));
            measurement = data.getExtras().getString(getString(R.string.intent_measurement));
            measurement2 = data.getExtras().getString(getString(R.string.intent_measurement2));
            duration = data.getLongExtra(getString(R.string.intent_duration),duration);

            // A missing first measurement falls back to the null-measurement string.
            if (measurement == null )
            { measurement = getString(R.string.testresultsnullmeasurement); }

            // A non-empty failure text replaces the first measurement, so that text is what gets
            // stored.
            if ((failures != null) && (failures.length() > 0))
                measurement = failures;
        }

        // With no recorded ID the result is filed under TID_NoTestSelection.
        if (ActiveTestID == 0)
        { ActiveTestID = TestSuites.TID_NoTestSelection;}

        // A recreated activity gets the result before onResume has built the layout and read
        // Results, so they are read here.
        if (Results == null)
        { Results = mTS.getObject(this);}
        if (Results == null)
        { Results = new TestSuites();}

        // OK stores Pass, NOTSUPPORTED stores NotSupported, FAIL stores Fail, BACK keeps the old
        // status with the new measurements, CANCELED rewrites the stored values unchanged, and
        // REPEAT starts the same test again with no write.
        if (requestCode == TestSelectorActivity.TEST_RESULT_REQUEST) {
            if (resultCode == RESULT_OK) {
                Results.results.setTSresult(ActiveTestID, TestSuites.TestStatus.Pass, measurement, measurement2, duration);
            }

            else if (resultCode == RESULT_CANCELED)//keeps the stored result and measurements
            { Results.results.setTSresult(ActiveTestID, Results.results.getresult(ActiveTestID), Results.results.getmeasurement(ActiveTestID), Results.results.getmeasurement2(ActiveTestID), Results.results.getduration(ActiveTestID));}

            else if (resultCode == TestSelectorActivity.RESULT_REPEAT) //load test activity again
            { StartTestActivity();}

            else if (resultCode == TestSelectorActivity.RESULT_NOTSUPPORTED)//not supported test result
            {Results.results.setTSresult(ActiveTestID, TestSuites.TestStatus.NotSupported, measurement, measurement2, duration);}

            else if (resultCode == TestSelectorActivity.RESULT_BACK)//keeps the stored result, updates the measurements
            {Results.results.setTSresult(ActiveTestID, Results.results.getresult(ActiveTestID), measurement, measurement2, duration);}

            else if (resultCode == TestSelectorActivity.RESULT_FAIL)//fail test result
            {Results.results.setTSresult(ActiveTestID, TestSuites.TestStatus.Fail, measurement, measurement2, duration);}

            // Every code but REPEAT, including codes matched by no branch above, saves Results and
            // restarts the screen.
            if (resultCode != TestSelectorActivity.RESULT_REPEAT) {
                mTS.saveObject(this,Results);
                finish();
                // Relaunching with the same intent keeps the test group, and the new instance
                // rebuilds every row and count from the saved results.
                startActivity(getIntent());
            }
        }
    }

    /**
     * Counts pass, fail, skipped and not-applicable results over the group's full ID list,
     * including unsupported tests, and hands them to a full-size summary fragment; Results must
     * already be non-null.
     */
    private void FragmentActivate(int fragmentcontainerID, int TestgroupID)
    {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        TestSummaryFragment fragment = new TestSummaryFragment();

        //Calculating totals
        int[] TestIDlist = TestSuites.groupselector(TestgroupID);

        Bundle args = new Bundle();
        args.putInt(getString(R.string.intent_passedtests), Results.results.getpasscount(TestIDlist));
        args.putInt(getString(R.string.intent_failedtests), Results.results.getfailcount(TestIDlist));
        args.putInt(getString(R.string.intent_skippedtests), Results.results.getskippedcount(TestIDlist));
        args.putInt(getString(R.string.intent_natests), Results.results.getnacount(TestIDlist));
        args.putString(getString(R.string.intent_summarytitle), TestSuites.groupnamefromID(TestgroupID));
        // False selects the fragment's full layout.
        args.putBoolean(getString(R.string.intent_minimode),false);
        fragment.setArguments(args);
        fragmentTransaction.add(fragmentcontainerID, fragment, Fragment_TAG);
        fragmentTransaction.commit();
    }
}
