package com.garrobex.bbve;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * Landscape-capable variant of BaseTestActivity. It uses the same result codes, has no screen
 * receiver, failure data or second measurement, and locks portrait for every test except 114.
 */
public class BaseTestActivityLand extends Activity implements PassFailFragment.OnPassStatus, PassFailFragment.TriggerSkip, PassFailFragment.TriggerRepeat {

    private int SelectedFragment;
    private PassFailFragment fragment;
    private FragmentManager fragmentManager;
    private static final String PASS_TAG = "passfragmenttag";
    private AudioTestHeadsetFragment HeadsetFragment;
    private KeyTestFragment KeyFragment;
    private int mcallingactivitykey;
    private int mcurrenttestnum;
    private int mtotaltestnum;
    private View mrootview;
    private final CommonHelperClass chc = new CommonHelperClass();
    private String mMeasurement = "";
    private Long mStarttime;
    private KeyMapping keymap;
    private static final int MY_PERMISSIONS_REQUEST = 90;
    private Boolean mpermissiongranted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base_test);
        // A fresh start adds the pass/fail fragment. After recreation the restored one is found by
        // PASS_TAG instead of adding another.
        if (savedInstanceState == null) {
            PassFailFragmentActivate();
        }
        else {
            fragmentManager = getFragmentManager();
            fragment = (PassFailFragment)fragmentManager.findFragmentByTag(PASS_TAG);
        }

        mrootview = findViewById(R.id.rl_basetest);

        try {
            //retrieve test number to launch from intent data
            Intent intent = getIntent();
            // A missing extra gives test 0, which still goes through the supported check.
            SelectedFragment = intent.getIntExtra(this.getString(R.string.intent_test), 0);

            // make sure that this is a test that we support and that we have a fragment object for
            if (!TestSuites.CheckisTestSupported(SelectedFragment)) {
                //notify calling activity that test was not supported
                notsupported();
            }

            else {
                //check to see if we have all of the necessary permission for this test
                checktestforpermission(TestSuites.permissionrequired(SelectedFragment));

                // False while an asynchronous permission request is pending. No fragment is
                // loaded, and onRequestPermissionsResult finishes the activity.
                if (mpermissiongranted) {
                    // The default is the current field value, 0 on a new instance, so skip-all
                    // needs the caller to pass key 100.
                    mcallingactivitykey = intent.getIntExtra(this.getString(R.string.intent_activitykey), mcallingactivitykey);
                    mcurrenttestnum = intent.getIntExtra(this.getString(R.string.intent_currenttest), 1);
                    mtotaltestnum = intent.getIntExtra(this.getString(R.string.intent_totaltests), 1);

                    //launch the appropriate test fragment
                    //this will dynamically load the child fragment for this test
                    TestFragmentActivate();

                    //set the test name to the action bar and update the background
                    getActionBar().setTitle(TestSuites.namefromID(SelectedFragment));
                    selectbackground();

                    //every test except 114 is held in portrait orientation
                    if (SelectedFragment != TestSuites.TID_Audmic) {
                        //lock the current orientation
                        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                        //then force portrait mode, the request that stays
                        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
            }
        }
        catch (Exception e){
            Log.w("Hardware Diag App", e.getMessage());
        }

        // Taken after setup, so setup time is excluded from the duration. nanoTime is unaffected
        // by clock or time zone changes.
        mStarttime = System.nanoTime();
    }

    /**
     * The launching intent is returned with a nanosecond duration, e.g. 1.5 s is 1500000000.
     * RESULT_OK means pass and 33 means fail, whether or not a measurement is present.
     */
    @Override
    public void OnPass(boolean pass) {
        //the user has selected pass of fail, so end the test and return the data back to the calling activity

        //retrieve the intent that started this activity
        Intent intent = getIntent();
        //update the intent with the duration of the test - use system time to avoid any time zone changes
        intent.putExtra(this.getString(R.string.intent_duration), (System.nanoTime()-mStarttime));

        if (mMeasurement.length() > 0)
        {
            //add measurement data returned directly from the test class to the intent
            intent.putExtra(this.getString(R.string.intent_measurement), mMeasurement);
            if (pass)
            {
                //notify the calling activity that this test passed
                setResult(RESULT_OK, intent);
            }
            else
            {
                //notify the calling activity that the tester found a failure
                setResult(TestSelectorActivity.RESULT_FAIL, intent);
            }
        }
        else
        {
            //no measurement data passed
            if (pass)
            {
                //notify the calling activity that this test passed
                setResult(RESULT_OK, intent);
            }
            else
            {
                //notify the calling activity that the tester found a failure
                setResult(TestSelectorActivity.RESULT_FAIL, intent);
            }
        }

        finish();
    }

    @Override
    public void OnSkip() {
        //this test was skipped by the tester, so notify the calling activity to move on to the next test
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void OnRepeat() {
        //the tester has requested a data refresh; notify calling activity for refresh
        setResult(TestSelectorActivity.RESULT_REPEAT);
        finish();
    }

    /**
     * The tag lets onCreate recover this fragment after recreation.
     */
    private void PassFailFragmentActivate() {
        fragmentManager = this.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragment = new PassFailFragment();
        fragmentTransaction.add(R.id.PassFailFragmentContainer, fragment, PASS_TAG);
        fragmentTransaction.commit();

    }

    private void TestFragmentActivate() {

        try {

            fragmentManager = this.getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // Replace, not add: a test fragment restored after recreation gives way, so one test runs.
            // Tests 119, 131, 132 and 141 keep a typed reference and a KeyMapping for onKeyDown to
            // route keys. Other tests leave both null.
            switch (SelectedFragment) {

                //This is a special case for fragments with a unique fragment manager to pass key taps to
                case TestSuites.TID_AudHeadsetbutton:
                    HeadsetFragment = (AudioTestHeadsetFragment)TestSuites.FragmentSelector(SelectedFragment);
                    fragmentTransaction.replace(R.id.TestFragmentContainer, HeadsetFragment);
                    fragmentTransaction.commit();
                    keymap = new KeyMapping();
                    break;

                //This is a special case for fragments with a key manager
                case TestSuites.TID_SideKeysTest:
                case TestSuites.TID_MainKeyTest:
                case TestSuites.TID_PowerKey:
                    KeyFragment =(KeyTestFragment)TestSuites.FragmentSelector(SelectedFragment);
                    fragmentTransaction.replace(R.id.TestFragmentContainer, KeyFragment);
                    fragmentTransaction.commit();
                    keymap = new KeyMapping();
                    break;

                //for all other fragments, not an "onkeydown" fragment
                default:
                    Fragment Testfragment = TestSuites.FragmentSelector(SelectedFragment);
                    fragmentTransaction.replace(R.id.TestFragmentContainer, Testfragment);
                    fragmentTransaction.commit();
                    break;

            }
        }
        catch (Exception e){
            Log.w("Hardware Diag App", e.getMessage());
        }
    }

    /**
     * Sends the power key identifier to a loaded key test. Otherwise it does nothing.
     */
    public void PowerKeyCheck ()
    {
        if (KeyFragment != null)
        {
            KeyFragment.myKeydown(KeyMapping.POWERKEY);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret=false;
        String tmpMessage;
        // Set before the key is handled, so a back press that closes the activity returns 55.
        if(event.getKeyCode()==KeyEvent.KEYCODE_BACK)
        {
            setResult(TestSelectorActivity.RESULT_BACK);
        }
        //get the key identifier for the key pressed
        if (HeadsetFragment != null){
            //pass the key identifier to the active test module
            tmpMessage = keymap.GetKeycode(event.getKeyCode(), event.getAction(), false);
            HeadsetFragment.myKeydown(tmpMessage);

            // Back also gets default handling so the tester can leave. Other keys are consumed
            // during the test.
            if (event.getKeyCode()!=KeyEvent.KEYCODE_BACK)
            {
                //consume the event
                ret = true;
            }
            else {
                //invoke the default keypress behavior
                ret = super.onKeyDown(keyCode, event);
            }
        }
        else if (KeyFragment != null){
            //get the key identifier for the key pressed
            tmpMessage = keymap.GetKeycode(event.getKeyCode(), event.getAction(),true);

            //pass the key identifier to the active test module
            KeyFragment.myKeydown(tmpMessage);

            if (event.getKeyCode()!=KeyEvent.KEYCODE_BACK)
            {
                //consume the event
                ret = true;
            }
            else {
                //invoke the default keypress behavior
                ret = super.onKeyDown(keyCode, event);
            }
        }
        else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_base_test, menu);

        //set the text for the current test action item
        MenuItem item = menu.findItem(R.id.menu_status);
        // Shows "current of total" from the extras, each defaulting to 1.
        item.setTitle(getString(R.string.action_testnumber, mcurrenttestnum, mtotaltestnum));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id)
        {
            case R.id.menu_instructions:
                //call the instructions/help activity
                Intent instructions = new Intent(this, Help_Instructions_Legend.class);
                startActivity(instructions);
                break;

            case R.id.action_fail:
                OnPass(false); //action bar fail button pressed
                break;

            case R.id.action_skip:
                OnSkip(); //action bar skip button pressed
                break;

            case R.id.action_retry:
                OnRepeat(); //action bar retry button pressed
                break;

            case R.id.action_skipall:
                //if this test was called from the Automatic testing activity, then notify that activity to skip all remaining tests
                if (mcallingactivitykey == TestSelectorActivity.ACTIVITYKEY)
                {
                    //this notifies the automatic test activity to skip all remaining tests
                    setResult(TestSelectorActivity.RESULT_SKIPALL);
                    finish();
                }
                else
                {
                    //this test was called from some other source, so default to skip behavior
                    OnSkip();
                }
        }


        return super.onOptionsItemSelected(item);
    }

    private void selectbackground()
    {
        int imageID = TestSuites.selectbackground(SelectedFragment);
        // -1 means no test-specific background.
        if (imageID != -1) {
            Drawable testbackground = this.getDrawable(imageID);
            mrootview.setBackground(testbackground);
        }
    }

    public void changebackground(int id)
    {
        mrootview.setBackground(this.getDrawable(id));
    }

    public void testinprogress()
    {
        //notify fragment that the test is running and disable the pass button
        fragment.TestinProgress();
    }

    public void enableFragmentPassbutton()
    {
        //test is complete, enable fragment pass/fail button
        fragment.EnablePassbutton();
    }

    /**
     * Kept until Pass or Fail is chosen, then added to the result by OnPass.
     */
    public void enableFragmentPassbutton(String measurement)
    {
        //test is complete, enable fragment pass/fail button
        //also save measurement data until Pass or Fail is selected
        mMeasurement = measurement;
        fragment.EnablePassbutton();
    }

    //returns the failure notice back to the caller
    private void notsupported ()
    {
        //set the result as not supported and return to caller
        setResult(TestSelectorActivity.RESULT_NOTSUPPORTED);

        finish();
    }

    //checks to see if you have the stated permission
    private void checktestforpermission (String[] permname) {

        //check to see if you require permission
        if (permname[0].equals(this.getString(R.string.permissions_none)))
        {
            mpermissiongranted = true;
        }
        else
        {
            //check if permission is already granted by calling another permission check routine
            if (ActivityCompat.checkSelfPermission(this, permname[0]) != PackageManager.PERMISSION_GRANTED) {
                //permission is not granted, go request them
                ActivityCompat.requestPermissions(this, //supplies the calling activity
                        permname, //supplies the permission to request
                        MY_PERMISSIONS_REQUEST); //returns the matching request identifier
            }
            else {
                //permission is granted
                mpermissiongranted = true;
            }
        }
    }

    //capture the output from permission requests

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request code 90 is handled.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    //permission granted, simply return status to allow caller to take action
                    setResult(TestSelectorActivity.RESULT_REPEAT);
                    mpermissiongranted = true;
                    finish();

                } else {

                    //the required permission was not granted; return to calling activity
                    setResult(RESULT_CANCELED);
                    chc.showToast(this, this.getString(R.string.toast_permissionnotgranted), true);
                    finish();

                }
                return;
            }
        }
    }
}
