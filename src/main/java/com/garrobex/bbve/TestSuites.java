/*
 * Holds the catalogue of hardware tests for the app. It assigns each test an integer ID (111 to
 * 148) and each test group an ID (211 to 217), and maps those IDs to display names, groups,
 * fragments, subtest modes, background images and runtime permissions. Whether a test applies to
 * the current device is decided by checking whether CommonHelperClass.getDeviceName(true) contains
 * any entry of the model string arrays. Each instance carries a TestResults table, indexed by test
 * ID, that collects status, two measurements and a timespan per test. saveObject and getObject
 * write and read a whole instance through Java serialization in the cache directory, so results
 * and the saved version string survive between runs.
 */
package com.garrobex.bbve;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

/**
 * This class defines the list of supported tests and array of numbers linked to them.
 * It returns a formatted name (string) for every ID.
 * Every instance also holds an instance of the mutable class called results, used to collect and keep track of results
 **/
public class TestSuites implements Serializable {
    /**
     * One slot per test in AllTests. Because TestResults is an inner (non-static) class, each
     * results table is bound to this outer instance and is serialized together with it by
     * saveObject.
     */
    final TestResults results = new TestResults(AllTests);
    /**
     * Serialized with the instance. It stays null until SetSavedVersion is called or a
     * deserialized object carries a value.
     */
    private String mSavedVersion;
    /**
     * Returns an empty string rather than null, so callers can compare or display the value
     * without a null check.
     */
    public String GetSavedVersion() { return mSavedVersion != null ? mSavedVersion : ""; }
    public void SetSavedVersion(String aValue) { mSavedVersion = aValue; }

    /**
     * Used only as the argument to CheckIfSensorExpected and CheckifAdvancedSensor, and each of
     * those treats just one constant specially.
     */
    public enum SensorType
    {
        Accelerometer, Gyrometer, AmbientLight, Magnetometer, Pressure, TimeofFlight
    }
    /**
     * Substring match: any device name that contains one of the four PRIV_MODELS strings returns
     * true. The device name is fetched again on every loop pass.
     */
    public static Boolean IsPriv(){ //Add/remove the products here on new PRDs
        for (int i=0; i<PRIV_MODELS.length; i++)                    //loop through the array of models
            if (CommonHelperClass.getDeviceName(true).contains(PRIV_MODELS[i]))  //Check if the status property returned contains the item on index loop, if so return true
                return true;
        return false;
    }

    /**
     * Same substring test as IsPriv, but against the two DTEK50_MODELS strings. The two lists
     * share no entry, so no name in these lists makes both methods true.
     */
    public static Boolean IsDtek50(){ //Add/remove the products here on new PRDs
        for (int i=0; i<DTEK50_MODELS.length; i++)                    //loop through the array of models
            if (CommonHelperClass.getDeviceName(true).contains(DTEK50_MODELS[i]))  //Check if the status property returned contains the item on index loop, if so return true
                return true;
        return false;
    }

    /**
     * Every sensor except Pressure is reported as expected without any device check. Pressure
     * starts as false and becomes true only when the device name contains an entry of
     * MODELS_W_PressureSensor, which is the same array as PRIV_MODELS.
     */
    public static Boolean CheckIfSensorExpected(SensorType aTargetSensor){
        Boolean IsExpected = true;
        switch (aTargetSensor)
        {
            case Pressure:
                IsExpected = false;
                for (int i=0; i<MODELS_W_PressureSensor.length; i++)      //loop through the array of models
                    if (CommonHelperClass.getDeviceName(true).contains(MODELS_W_PressureSensor[i]))  //Check if the status property returned contains the item on index loop, if so return true
                    {
                        IsExpected = true;
                        break;
                    }
                break;
            default:
                break;
        }
        return IsExpected;
    }

    /**
     * Mirrors CheckIfSensorExpected, but TimeofFlight is the only conditional case and it is
     * matched against MODELS_W_AdvandedToF, which is the same array as PRIV_MODELS. Every other
     * sensor type returns true.
     */
    public static Boolean CheckifAdvancedSensor(SensorType aTargetSensor){
        Boolean IsExpected = true;
         switch (aTargetSensor)
        {
            case TimeofFlight:
                IsExpected = false;
                for (int i=0; i<MODELS_W_AdvandedToF.length; i++)      //loop through the array of models
                    if (CommonHelperClass.getDeviceName(true).contains(MODELS_W_AdvandedToF[i]))  //Check if the status property returned contains the item on index loop, if so return true
                    {
                        IsExpected = true;
                        break;
                    }
                break;
            default:
                break;
        }
        return IsExpected;
    }

    //Check based on TestID if the test is supported by current product or not
    public static boolean CheckisTestSupported(int TestID){     //Add/remove the products here on new PRDs or SWs
        // Only the listed IDs are conditional. Any other value, including IDs outside the
        // catalogue, falls through to true. Each case returns directly, so no break statements are
        // needed.
        switch (TestID) //only need to check specific cases
        {
            // These four tests share one rule: they are supported only when the device name
            // contains an entry of MODELS_W_Slider (that is, PRIV_MODELS).
            case TID_MainKeyTest:
            case TID_SliderTest:
            case TID_CapKeyboardTest:
            case TID_Keyboard_BL:
                for (int i=0; i<MODELS_W_Slider.length; i++)                              //loop through the array of models
                    if (CommonHelperClass.getDeviceName(true).contains(MODELS_W_Slider[i]))   //Check if the status property returned contains the item on index loop, if so return true
                        return true;
                return false;

            case TID_PressureSensor:
                for (int i=0; i<MODELS_W_PressureSensor.length; i++)      //loop through the array of models
                    if (CommonHelperClass.getDeviceName(true).contains(MODELS_W_PressureSensor[i]))  //Check if the status property returned contains the item on index loop, if so return true
                        return true;
                return false;

            // This check is inverted compared with the others: a match against the single flash
            // list means the test is not supported, and every other device supports it.
            case TID_CamAmberFlashTest:
                for (int i=0; i<MODELS_W_SINGLE_FLASH.length; i++)      //loop through the array of models
                    if (CommonHelperClass.getDeviceName(true).contains(MODELS_W_SINGLE_FLASH[i]))  //Single flash devices have no amber flash, so return false
                        return false;
                return true;

            case TID_Audmic3:
                String[] lMODELS_W_3RD_MIC = MODELS_W_3RD_MIC;
                // Above API 22 (LOLLIPOP_MR1) the model list is swapped for No_MODELS. Its one
                // entry is none of the model strings listed here, so on those API levels only a
                // device name containing that entry passes.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
                    lMODELS_W_3RD_MIC = No_MODELS;
                for (int i=0; i<lMODELS_W_3RD_MIC.length; i++)      //loop through the array of models
                    if (CommonHelperClass.getDeviceName(true).contains(lMODELS_W_3RD_MIC[i]))  //Check if the status property returned contains the item on index loop, if so return true
                        return true;
                return false;

            // Only the two STV100 models in MODELS_SUPPORTING_WC pass, a subset of the four in
            // PRIV_MODELS.
            case TID_WirelessCharge:
                for (int i=0; i<MODELS_SUPPORTING_WC.length; i++)
                    if (CommonHelperClass.getDeviceName(true).contains(MODELS_SUPPORTING_WC[i])) //Check if the status property returned contains the item on index loop, if so return true
                        return true;
                return false;

            // A device can have the Bluetooth service without an adapter to test.
            case TID_Bluetooth:
                return BluetoothAdapter.getDefaultAdapter() != null;

            //The rest are allowed for now
            case TID_PixelCheckTest:
            case TID_SensorCheck:
            case TID_TimeofFlight:
            case TID_LightSensor:
            case TID_Accelerometer:
                return true;
            // The default makes the whole method permissive, so a new test ID is enabled on every
            // device until a case is added for it.
            default:
                return true;
        }
    }

    /**
     * True when the device name matches DTEK50_MODELS. This is the same array CheckisTestSupported
     * checks to disable TID_CamAmberFlashTest.
     */
    public static boolean SingleFlashDevice() {
        for (int i = 0; i < MODELS_W_SINGLE_FLASH.length; i++)      //loop through the array of models
            if (CommonHelperClass.getDeviceName(true).contains(MODELS_W_SINGLE_FLASH[i]))  //Check if the status property returned contains the item on index loop, if so return true
                return true;
        return false;
    }

    /**
     * Checks the same DTEK50_MODELS array as SingleFlashDevice, so the two methods always return
     * the same result.
     */
    public static boolean WhiteLEDOnlyDevice() {
        for (int i = 0; i < MODELS_W_WHITE_LED.length; i++)      //loop through the array of models
            if (CommonHelperClass.getDeviceName(true).contains(MODELS_W_WHITE_LED[i]))  //Check if the status property returned contains the item on index loop, if so return true
                return true;
        return false;
    }

    /**
     * Group IDs are accepted by groupselector, grouptotal and groupnamefromID. Any value outside
     * this set is treated like GID_All by all three.
     */
    public static final int
            GID_All = 211,
            GID_Audio = 212,
            GID_Camera = 213,
            GID_Notification = 214,
            GID_USB = 215,
            GID_IO = 216,
            GID_Sensors = 217;

    /** This section includes the Integer IDs to reference the tests within application ***/
    public static final int
            TID_AudHeadsetbutton = 119,
            TID_MainKeyTest = 132,
            TID_PowerKey = 141,
            TID_Audmic = 114,
            TID_SideKeysTest = 131,
            TID_NoTestSelection = 200;

    /**
     * The test IDs 111 to 148 form one unbroken range with no gaps or repeats.
     * TestResults.getindexfromID depends on this by subtracting TID_Audldspkr, so a new test must
     * take the next free value (149) and be added to AllTests.
     */
    private static final int
            TID_Audldspkr = 111,
            TID_Audrecspkr = 112,
            TID_Audmic2 = 113,
            TID_Audmic3 = 115,
            TID_AudHeadsetdet = 116,
            TID_AudHeadsetstereo = 117,
            TID_AudHeadsetmic = 118,
            TID_AudHeadsetdiscon = 120,
            TID_CamRearCamtest = 121,
            TID_CamFrontCamtest = 122,
            TID_CamFlashTest = 123,
            TID_CamAmberFlashTest = 124,
            TID_Vibrator = 125,
            TID_LED_Notification = 126,
            TID_USB_Tests = 127,
            TID_TouchScreenTest = 128,
            TID_CapKeyboardTest = 129,
            TID_PixelCheckTest = 130,
            TID_SliderTest = 133,
            TID_DisplayBacklight = 134,
            TID_SensorCheck = 136,
            TID_TimeofFlight = 135,
            TID_LightSensor = 137,
            TID_WirelessCharge = 139,
            TID_PressureSensor = 138,
            TID_Accelerometer = 140,
            TID_SIMStatus = 142,
            TID_Keyboard_BL = 143,
            TID_WifiScan = 144,
            TID_Bluetooth = 145,
            TID_Mediacard = 146,
            TID_GPS = 147,
            TID_Gyro = 148;

    /** Human readable test names, loaded from resources **/
    private static final String
            testname_none = MyApp.getAppContext().getString(R.string.tns_none),
            testname_Audldspkr = MyApp.getAppContext().getString(R.string.tns_audioldspkr),
            testname_Audrecspkr = MyApp.getAppContext().getString(R.string.tns_Audrecspkr),
            testname_Audmic2 = MyApp.getAppContext().getString(R.string.tns_Audmic2),
            testname_Audmic = MyApp.getAppContext().getString(R.string.tns_Audmic),
            testname_Audmic3 = MyApp.getAppContext().getString(R.string.tns_Audmic3),
            testname_AudHeadsetdet = MyApp.getAppContext().getString(R.string.tns_AudHeadsetdet),
            testname_AudHeadsetstereo = MyApp.getAppContext().getString(R.string.tns_AudHeadsetstereo),
            testname_AudHeadsetmic = MyApp.getAppContext().getString(R.string.tns_AudHeadsetmic),
            testname_AudHeadsetbutton = MyApp.getAppContext().getString(R.string.tns_AudHeadsetbutton),
            testname_AudHeadsetdiscon = MyApp.getAppContext().getString(R.string.tns_AudHeadsetdiscon),
            testname_CamRearCamtest = MyApp.getAppContext().getString(R.string.tns_CamRearCamtest),
            testname_CamFrontCamtest = MyApp.getAppContext().getString(R.string.tns_CamFrontCamtest),
            testname_CamFlashTest = MyApp.getAppContext().getString(R.string.tns_CamFlashTest),
            testname_CamAmberFlashTest = MyApp.getAppContext().getString(R.string.tns_CamAmberFlashTest),
            testname_Vibrator = MyApp.getAppContext().getString(R.string.tns_Vibrator),
            testname_LED_Notification = MyApp.getAppContext().getString(R.string.tns_LED_Notification),
            testname_USB_Tests = MyApp.getAppContext().getString(R.string.tns_USB_Tests),
            testname_TouchScreenTest = MyApp.getAppContext().getString(R.string.tns_TouchScreenTest),
            testname_CapKeyboardTest = MyApp.getAppContext().getString(R.string.tns_CapKeyboardTest),
            testname_PixelCheckTest = MyApp.getAppContext().getString(R.string.tns_PixelCheckTest),
            testname_SideKeysTest = MyApp.getAppContext().getString(R.string.tns_SideKeysTest),
            testname_MainKeyTest = MyApp.getAppContext().getString(R.string.tns_MainKeyTest),
            testname_PowerKeyTest = MyApp.getAppContext().getString(R.string.tns_PowerKeyTest),
            testname_SliderTest = MyApp.getAppContext().getString(R.string.tns_SliderTest),
            testname_DisplayBacklight = MyApp.getAppContext().getString(R.string.tns_DisplayBacklight),
            testname_TimeofFlight = MyApp.getAppContext().getString(R.string.tns_TimeofFlight),
            testname_SensorCheck = MyApp.getAppContext().getString(R.string.tns_SensorCheck),
            testname_LightSensor = MyApp.getAppContext().getString(R.string.tns_LightSensor),
            testname_PressureSensor = MyApp.getAppContext().getString(R.string.tns_PressureSensor),
            testname_WirelessCharge = MyApp.getAppContext().getString(R.string.tns_WirelessCharge),
            testname_Accelerometer = MyApp.getAppContext().getString(R.string.tns_Orientation),
            testname_KeyboardBacklight = MyApp.getAppContext().getString(R.string.tns_Keyboard_BL),
            testname_WifiScan = MyApp.getAppContext().getString(R.string.tns_Wifi_Scan),
            testname_SIM = MyApp.getAppContext().getString(R.string.tns_SIMCheck),
            testname_BT = MyApp.getAppContext().getString(R.string.tns_Bluetooth),
            testname_Mediacard = MyApp.getAppContext().getString(R.string.tns_SDCardCheck),
            testname_GPS = MyApp.getAppContext().getString(R.string.tns_GPS),
            testname_Gyrometer = MyApp.getAppContext().getString(R.string.tns_Gyro);
    /**
     * - Supported Product List as String arrays. User while checking the status properties to decide which test shall be enabled or not
     * - Naming Convention: MODELS_W_PARAMETER
     * **/
    private static final String[]
            No_MODELS = new String[]{"None"},
            PRIV_MODELS = new String[]{"STV100-4",
                    "STV100-3",
                    "STV100-2",
                    "STV100-1"
            },
            DTEK50_MODELS = new String[]{"STH100-2",
                    "STH100-1"},

    MODELS_SUPPORTING_WC = new String[]{"STV100-2",
                "STV100-1"
        },
        MODELS_W_Slider = PRIV_MODELS,
        MODELS_W_PressureSensor = PRIV_MODELS,
        MODELS_W_AdvandedToF = PRIV_MODELS,
        MODELS_W_SINGLE_FLASH = DTEK50_MODELS, //STH100-2 don't have an amber flash. Its white one takes both roles
        MODELS_W_WHITE_LED = DTEK50_MODELS,
        MODELS_W_MUTEKEY = PRIV_MODELS,
        MODELS_W_3RD_MIC = PRIV_MODELS; //Discontinued in M

    /**
     * Like the test names above, these strings are resolved from MyApp.getAppContext() when the
     * class is initialized, so the application context must already exist before any static member
     * of TestSuites is first used.
     */
    private static final String
    /** Log tag name and result strings **/
    TestSuitesTag = MyApp.getAppContext().getString(R.string.Testsuites_TAG),
            TestPassString = MyApp.getAppContext().getString(R.string.logging_Pass),
            TestFailString = MyApp.getAppContext().getString(R.string.logging_Fail),
            TestSkippedString = MyApp.getAppContext().getString(R.string.logging_Skipped),
            TestNAString = MyApp.getAppContext().getString(R.string.logging_NA);

    /** Test group arrays **/
    public final static int[]
            AllTests = {TID_Audldspkr, TID_Audrecspkr, TID_Audmic, TID_Audmic2, TID_Audmic3, TID_AudHeadsetdet,
            TID_AudHeadsetstereo, TID_AudHeadsetmic, TID_AudHeadsetbutton, TID_AudHeadsetdiscon, TID_CamFlashTest,
            TID_CamAmberFlashTest, TID_CamRearCamtest, TID_CamFrontCamtest, TID_Vibrator, TID_LED_Notification,
            TID_USB_Tests, TID_TouchScreenTest, TID_CapKeyboardTest, TID_PixelCheckTest, TID_SideKeysTest,
            TID_MainKeyTest, TID_PowerKey, TID_SliderTest, TID_Keyboard_BL, TID_DisplayBacklight, TID_SensorCheck, TID_PressureSensor,
            TID_TimeofFlight, TID_LightSensor, TID_WirelessCharge, TID_Accelerometer, TID_SIMStatus,
            TID_WifiScan, TID_Bluetooth, TID_Mediacard, TID_GPS, TID_Gyro},

    AudioTests = {TID_Audldspkr, TID_Audrecspkr, TID_Audmic, TID_Audmic2, TID_Audmic3, TID_AudHeadsetdet,
            TID_AudHeadsetstereo, TID_AudHeadsetmic, TID_AudHeadsetbutton, TID_AudHeadsetdiscon},

    CameraTests = {TID_CamFlashTest, TID_CamAmberFlashTest, TID_CamRearCamtest, TID_CamFrontCamtest},

    NotificationTests = {TID_Vibrator, TID_LED_Notification},

    ConnectivityTests = {TID_USB_Tests, TID_WirelessCharge, TID_SIMStatus, TID_WifiScan, TID_Bluetooth,
            TID_Mediacard, TID_GPS},

    IOTests = {TID_DisplayBacklight, TID_SliderTest, TID_CapKeyboardTest, TID_MainKeyTest, TID_Keyboard_BL, TID_SideKeysTest,
            TID_PixelCheckTest, TID_TouchScreenTest, TID_PowerKey},

    SensorTests = {TID_SensorCheck, TID_PressureSensor, TID_LightSensor, TID_TimeofFlight, TID_Accelerometer, TID_Gyro};


    /** Don't change these **/

    public static final int
            AllTestsNumberofTests = AllTests.length,
            AudioTestsNumberofTests = AudioTests.length,
            CameraTestsNumberofTests = CameraTests.length,
            NotificationTestsNumberofTests = NotificationTests.length,
            ConnectivityTestsNumberofTests = ConnectivityTests.length,
            IOTestsNumberofTests = IOTests.length,
            SensorTestsNumberofTests = SensorTests.length;


    /** Returns the hardware test array of the group provided **/
    public static int[] groupselector(int groupID) {
        // Returns the shared static array itself, not a copy, so a caller that writes into it
        // changes the group for the whole app. GID_USB maps to ConnectivityTests, which also holds
        // wireless charge, SIM, Wi-Fi, Bluetooth, media card and GPS.
        switch (groupID) {
            case GID_Audio:
                return AudioTests;
            case GID_Camera:
                return CameraTests;
            case GID_Notification:
                return NotificationTests;
            case GID_USB:
                return ConnectivityTests;
            case GID_IO:
                return IOTests;
            case GID_Sensors:
                return SensorTests;
            case GID_All:
                return AllTests;
            default:
                return AllTests;
        }
    }

    /**
     * Gives the same result as groupselector(groupID).length, because each count constant is taken
     * from its array's length when the class is initialized. For example, GID_Camera gives 4.
     */
    public static int grouptotal(int groupID) {
        switch (groupID) {
            case GID_Audio:
                return AudioTestsNumberofTests;
            case GID_Camera:
                return CameraTestsNumberofTests;
            case GID_Notification:
                return NotificationTestsNumberofTests;
            case GID_USB:
                return ConnectivityTestsNumberofTests;
            case GID_IO:
                return IOTestsNumberofTests;
            case GID_Sensors:
                return SensorTestsNumberofTests;
            case GID_All:
                return AllTestsNumberofTests;
            default:
                return AllTestsNumberofTests;
        }
    }

    /**
     * Each call reads the title string from resources at call time, unlike test names, which are
     * cached once in static fields.
     */
    public static String groupnamefromID(int groupID) {
        switch (groupID) {
            case GID_Audio:
                return MyApp.getAppContext().getString(R.string.tvs_Audioteststitle);
            case GID_Camera:
                return MyApp.getAppContext().getString(R.string.tvs_Camerateststitle);
            case GID_Notification:
                return MyApp.getAppContext().getString(R.string.tvs_Notificationteststitle);
            case GID_USB:
                return MyApp.getAppContext().getString(R.string.tvs_connectivityteststitle);
            case GID_IO:
                return MyApp.getAppContext().getString(R.string.tvs_IOteststitle);
            case GID_Sensors:
                return MyApp.getAppContext().getString(R.string.tvs_Sensorteststitle);
            case GID_All:
                return MyApp.getAppContext().getString(R.string.tvs_Allteststitle);
            default:
                return MyApp.getAppContext().getString(R.string.tvs_Allteststitle);
        }
    }

    /*** This function will return a user readable name for every integer id in the test suite list **/
    public static String namefromID(int ID) {
        // IDs without a case, such as TID_NoTestSelection (200), return the testname_none string
        // instead of null.
        switch (ID) {
            case TID_Audldspkr:
                return testname_Audldspkr;
            case TID_Audrecspkr:
                return testname_Audrecspkr;
            case TID_Audmic2:
                return testname_Audmic2;
            case TID_Audmic3:
                return testname_Audmic3;
            case TID_AudHeadsetdet:
                return testname_AudHeadsetdet;
            case TID_AudHeadsetstereo:
                return testname_AudHeadsetstereo;
            case TID_AudHeadsetmic:
                return testname_AudHeadsetmic;
            case TID_AudHeadsetbutton:
                return testname_AudHeadsetbutton;
            case TID_AudHeadsetdiscon:
                return testname_AudHeadsetdiscon;
            case TID_Audmic:
                return testname_Audmic;
            case TID_CamRearCamtest:
                return testname_CamRearCamtest;
            case TID_CamFrontCamtest:
                return testname_CamFrontCamtest;
            case TID_CamFlashTest:
                return testname_CamFlashTest;
            case TID_CamAmberFlashTest:
                return testname_CamAmberFlashTest;
            case TID_Vibrator:
                return testname_Vibrator;
            case TID_LED_Notification:
                return testname_LED_Notification;
            case TID_USB_Tests:
                return testname_USB_Tests;
            case TID_TouchScreenTest:
                return testname_TouchScreenTest;
            case TID_CapKeyboardTest:
                return testname_CapKeyboardTest;
            case TID_PixelCheckTest:
                return testname_PixelCheckTest;
            case TID_PowerKey:
                return testname_PowerKeyTest;
            case TID_SideKeysTest:
                return testname_SideKeysTest;
            case TID_MainKeyTest:
                return testname_MainKeyTest;
            case TID_SliderTest:
                return testname_SliderTest;
            case TID_DisplayBacklight:
                return testname_DisplayBacklight;
            case TID_SensorCheck:
                return testname_SensorCheck;
            case TID_TimeofFlight:
                return testname_TimeofFlight;
            case TID_LightSensor:
                return testname_LightSensor;
            case TID_PressureSensor:
                return testname_PressureSensor;
            case TID_WirelessCharge:
                return testname_WirelessCharge;
            case TID_Accelerometer:
                return testname_Accelerometer;
            case TID_Keyboard_BL:
                return testname_KeyboardBacklight;
            case TID_Bluetooth:
                return testname_BT;
            case TID_WifiScan:
                return testname_WifiScan;
            case TID_SIMStatus:
                return testname_SIM;
            case TID_Mediacard:
                return testname_Mediacard;
            case TID_GPS:
                return testname_GPS;
            case TID_Gyro:
                return testname_Gyrometer;
            default:
                return testname_none;
        }
    }

    /**
     * Saves the results object to the cache directory
     */
    public boolean saveObject(Context c, TestSuites obj) {
        // The file name comes from a string resource, and getObject reads the same resource, so
        // both methods must keep using the same key.
        String filename = c.getString(R.string.fns_results);
        boolean keep = true;
        File suspend_f = new File(c.getCacheDir(), filename);
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        try {
            // Any existing file is truncated here. A failure later in the write leaves a partial
            // file, which the finally block deletes.
            fos = new FileOutputStream(suspend_f);
            oos = new ObjectOutputStream(fos);
            // Writes the obj argument, not this. Static fields such as the model lists and cached
            // strings are not part of the stream, but the results table and mSavedVersion are.
            oos.writeObject(obj);
        } catch (Exception e) {
            // Any exception during opening or writing, including a NotSerializableException from a
            // field, is turned into a false return without logging.
            keep = false;
        } finally {
            try {
                // Closing the object stream also closes the file stream it wraps, so the second
                // close acts on an already closed stream. If either close throws, the rest of the
                // block, including the delete, is skipped.
                if (oos != null) oos.close();
                if (fos != null) fos.close();
                if (!keep) suspend_f.delete();
            } catch (Exception e) {
                Log.e(TestSuitesTag, e.getMessage());
            }
        }
        // True when writeObject finished, even if a later close failed and was only logged.
        return keep;
    }

    /**
     * Reads the file written by saveObject and does not touch this instance. It returns null when
     * the file is missing, unreadable or holds another class, so callers must handle null.
     */
    public  TestSuites getObject(Context c) {
        TestSuites simpleClass = null;
        File suspend_f = new File(c.getCacheDir(), c.getString(R.string.fns_results));
        FileInputStream fis = null;
        ObjectInputStream is = null;

        try {
            fis = new FileInputStream(suspend_f);
            is = new ObjectInputStream(fis);
            // The cast throws ClassCastException if the stream holds another type. That exception
            // is caught below like any other, leaving simpleClass null.
            simpleClass = (TestSuites) is.readObject();
        } catch (Exception e) {
            Log.e(TestSuitesTag, e.getMessage());
        } finally {
            try {
                // The file stream is closed before the object stream that wraps it; the later
                // close of the object stream then acts on an already closed stream.
                if (fis != null) fis.close();
                if (is != null) is.close();
            } catch (Exception e) {
                Log.e(TestSuitesTag, e.getMessage());
            }
        }
        return simpleClass;
    }

    /**
     * Returns the correct fragment based on the Integer ID it receives
     **/
    public static Fragment FragmentSelector(int ID) {
        // Each of the 38 IDs in AllTests has a case below. Any other ID leaves fragment null, so
        // callers must pass an ID from AllTests.
        Fragment fragment = null;
        Bundle args = new Bundle();
        // The subtest mode is stored under a key read from a string resource. The target fragment
        // reads that key to tell apart IDs that share a fragment class, such as TID_Vibrator (mode
        // 0) and TID_LED_Notification (mode 1).
        args.putInt(MyApp.getAppContext().getString(R.string.intent_mode), SubtestSelector(ID));
        switch (ID) {
            case TID_Audldspkr:
            case TID_Audrecspkr:
                fragment = new AudioTestLoudspeakerFragment();
                break;
            case TID_Audmic2:
            case TID_Audmic3:
                fragment = new AudioTestMicFragment();
                break;
            case TID_Audmic:
                // On API 22 and below the primary mic test uses AudioTestMic2Fragment; newer APIs
                // use AudioTestMicFragment, the same class as TID_Audmic2 and TID_Audmic3.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
                    fragment = new AudioTestMic2Fragment();
                else
                    fragment = new AudioTestMicFragment();
                break;
            case TID_AudHeadsetdet:
            case TID_AudHeadsetstereo:
            case TID_AudHeadsetmic:
            case TID_AudHeadsetbutton:
            case TID_AudHeadsetdiscon:
                fragment = new AudioTestHeadsetFragment();
                break;
            case TID_CamFlashTest:
            case TID_CamAmberFlashTest:
                fragment = new CameraFlashFragment();
                break;
            case TID_CamRearCamtest:
            case TID_CamFrontCamtest:
                fragment = new Camera2BasicFragment();
                break;
            case TID_Vibrator:
            case TID_LED_Notification:
                fragment = new NotificationTestsFragment();
                break;
            case TID_USB_Tests:
            case TID_WirelessCharge:
                fragment = new USBChargeFragment();
                break;
            case TID_DisplayBacklight:
            case TID_SIMStatus:
            case TID_Keyboard_BL:
            case TID_Mediacard:
                fragment = new FunctionalGroup2Fragment();
                break;
            case TID_SideKeysTest:
            case TID_MainKeyTest:
            case TID_PowerKey:
                fragment = new KeyTestFragment();
                break;
            case TID_TouchScreenTest:
            case TID_CapKeyboardTest:
            case TID_PixelCheckTest:
            case TID_SliderTest:
                fragment = new FunctionalGroup1Fragment();
                break;
            case TID_SensorCheck:
            case TID_PressureSensor:
            case TID_LightSensor:
            case TID_TimeofFlight:
            case TID_Accelerometer:
                fragment = new SensorsFragment();
                break;
            case TID_Bluetooth:
                fragment = new BluetoothFragment();
                break;
            case TID_WifiScan:
                fragment = new RadioRFFragment();
                break;
            case TID_GPS:
                fragment = new GPSFragment();
                break;
            case TID_Gyro:
                fragment = new GyroFragment();
                break;
        }
        // The assert is checked only when assertions are enabled, so with a null fragment the
        // setArguments call is reached anyway.
        assert fragment != null;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * If any of the tests have more than one subtest, it will return the required subtest
     **/
    private static int SubtestSelector(int ID) {
        // IDs with no case, such as TID_Audldspkr or TID_Gyro, get mode 0. The modes only have to
        // be distinct among IDs that share a fragment in FragmentSelector, for example the five
        // headset IDs, which map to 0, 1, 2, 3 and 4.
        int mode = 0;
        switch (ID) {
            case TID_Audrecspkr:
            case TID_Audmic2:
            case TID_CamAmberFlashTest:
            case TID_CamFrontCamtest:
            case TID_LED_Notification:
            case TID_AudHeadsetstereo:
            case TID_WirelessCharge:
            case TID_CapKeyboardTest:
            case TID_MainKeyTest:
            case TID_SIMStatus:
            case TID_TimeofFlight:
                mode = 1;
                break;
            case TID_Audmic3:
            case TID_AudHeadsetmic:
            case TID_PixelCheckTest:
            case TID_Keyboard_BL:
            case TID_Accelerometer:
            case TID_PowerKey:
                mode = 2;
                break;
            case TID_Audmic:
            case TID_AudHeadsetbutton:
            case TID_SliderTest:
            case TID_Mediacard:
            case TID_LightSensor:
                mode = 3;
                break;
            case TID_AudHeadsetdiscon:
            case TID_PressureSensor:
                mode = 4;
                break;
            // The result is 0 if any entry of MODELS_W_MUTEKEY matches and 3 otherwise. For a name
            // containing STV100-3: the first pass (STV100-4) fails and sets 3, the second pass
            // matches, sets 0 and breaks. A name with no match is left at 3 after the last pass.
            case TID_SideKeysTest:
                for (int i=0; i<MODELS_W_MUTEKEY.length; i++)                    //loop through the array of models
                {
                    if (CommonHelperClass.getDeviceName(true).contains(MODELS_W_MUTEKEY[i]))  //Devices with a mute key use subtest 0, the rest subtest 3
                    {
                        mode = 0;
                        break;
                    } else
                        mode = 3;
                }
                break;
        }
        return mode;
    }

    // Returns the background image resource for the test, or -1 if there is none.
    // Device specific images are picked first, the common ones below apply to every device.
    public static int selectbackground(int ID) {
        // Stays -1 when no switch below sets it. For example, TID_Gyro, TID_GPS, TID_USB_Tests and
        // TID_TouchScreenTest never get an image, nor does TID_Audmic3 on a device that matches
        // DTEK50.
        int image_resource_id = -1;
        //Areas that can use PRD prefix can be added here, such as AudioTest, KeyTest, SensorTest.
        if (IsPriv()) {
            switch (ID) {
                case TID_Audldspkr:
                    image_resource_id = (R.drawable.loudspeaker);
                    break;
                case TID_Audrecspkr:
                    image_resource_id = (R.drawable.receiver);
                    break;
                case TID_Audmic2:
                    image_resource_id = (R.drawable.secondary_mic);
                    break;
                case TID_AudHeadsetdet:
                    image_resource_id = (R.drawable.headset_plug);
                    break;
                case TID_AudHeadsetstereo:
                    image_resource_id = (R.drawable.headset_play);
                    break;
                case TID_AudHeadsetmic:
                    image_resource_id = (R.drawable.headset_record);
                    break;
                case TID_AudHeadsetbutton:
                    image_resource_id = (R.drawable.headset_media);
                    break;
                case TID_AudHeadsetdiscon:
                    image_resource_id = (R.drawable.headset_disconnect);
                    break;
                case TID_CamAmberFlashTest:
                    image_resource_id = (R.drawable.amberflash);
                    break;
                case TID_CamFlashTest:
                    image_resource_id = (R.drawable.whiteflash);
                    break;
                case TID_LED_Notification:
                    image_resource_id = (R.drawable.led_image);
                    break;
                case TID_Vibrator:
                    image_resource_id = (R.drawable.vibrator);
                    break;
                case TID_DisplayBacklight:
                    image_resource_id = (R.drawable.white_screen);
                    break;
                case TID_SideKeysTest:
                    image_resource_id = (R.drawable.media_keys);
                    break;
                case TID_PowerKey:
                    image_resource_id = (R.drawable.power_key);
                    break;
                case TID_CamRearCamtest:
                    // The camera IDs deliberately keep -1 here, so the camera tests get no
                    // background image on these devices.
                    break;
                case TID_CamFrontCamtest:
                    break;
                case TID_LightSensor:
                case TID_TimeofFlight:
                    image_resource_id = (R.drawable.timeofflight);
                    break;
                case TID_Audmic:
                    image_resource_id = (R.drawable.primarymic_portrait);
                    break;
                case TID_Audmic3:
                    image_resource_id = (R.drawable.tertiary_mic);
                    break;
                case TID_Accelerometer:
                    image_resource_id = (R.drawable.basic_device);
                    break;
            }
        }
        //Areas that can use DTEK50 prefix can be added here, such as AudioTest, KeyTest, SensorTest.
        else if (IsDtek50()) {
            // This branch has fewer cases than the IsPriv one. Headset stereo, mic and button, as
            // well as the receiver, get their images only from the shared switch below, and
            // TID_Audmic3 and TID_CamAmberFlashTest get none.
            switch (ID) {
                case TID_Audldspkr:
                    image_resource_id = (R.drawable.loudspeaker_dtek50);
                    break;
                case TID_AudHeadsetdet:
                    image_resource_id = (R.drawable.headset_plug_dtek50);
                    break;
                case TID_AudHeadsetdiscon:
                    image_resource_id = (R.drawable.headset_disconnect_dtek50);
                    break;
                case TID_CamFlashTest:
                    image_resource_id = (R.drawable.whiteflash_dtek50);
                    break;
                case TID_LED_Notification:
                    image_resource_id = (R.drawable.led_image_dtek50);
                    break;
                case TID_Vibrator:
                    image_resource_id = (R.drawable.vibrator_dtek50);
                    break;
                case TID_DisplayBacklight:
                    image_resource_id = (R.drawable.white_screen_dtek50);
                    break;
                case TID_SideKeysTest:
                    image_resource_id = (R.drawable.media_keys_dtek50);
                    break;
                case TID_PowerKey:
                    image_resource_id = (R.drawable.power_key_dtek50);
                    break;
                case TID_LightSensor:
                case TID_TimeofFlight:
                    image_resource_id = (R.drawable.timeofflight_dtek50);
                    break;
                case TID_Audmic2:
                    image_resource_id = (R.drawable.secondary_mic_dtek50);
                    break;
                case TID_Audmic:
                    image_resource_id = (R.drawable.primarymic_dtek50);
                    break;
                case TID_Accelerometer:
                    image_resource_id = (R.drawable.basic_device_dtek50);
                    break;
            }
        }

        // This switch runs on every device, after the device-specific branch, and overwrites its
        // value for the IDs listed. For example, TID_Audrecspkr on a device matching IsPriv is set
        // to R.drawable.receiver in both switches.
        switch (ID) {
            case TID_CapKeyboardTest:
                image_resource_id = (R.drawable.touch_keyboard_background);
                break;
            case TID_MainKeyTest:
                image_resource_id = (R.drawable.keyboard_no_arrow);
                break;
            case TID_Bluetooth:
                image_resource_id = (R.drawable.bluetooth_background);
                break;
            case TID_WifiScan:
                image_resource_id = (R.drawable.wifi_background);
                break;
            case TID_SIMStatus:
                image_resource_id = (R.drawable.no_sim_background);
                break;
            case TID_Mediacard:
                image_resource_id = (R.drawable.no_media_background);
                break;
            case TID_Audrecspkr:
                image_resource_id = (R.drawable.receiver);
                break;
            case TID_SliderTest:
                image_resource_id = (R.drawable.basic_background);
                break;
            case TID_PressureSensor:
                image_resource_id = (R.drawable.barometer);
                break;
            case TID_WirelessCharge:
                image_resource_id = (R.drawable.wireless_charge);
                break;
            case TID_AudHeadsetstereo:
                image_resource_id = (R.drawable.headset_play);
                break;
            case TID_AudHeadsetmic:
                image_resource_id = (R.drawable.headset_record);
                break;
            case TID_AudHeadsetbutton:
                image_resource_id = (R.drawable.headset_media);
                break;
        }

        return image_resource_id;
    }

    /** Required permissions **/
    public static String[] permissionrequired(int mode) {
        // The parameter is named mode but is compared against test IDs. Each result is a new
        // one-element array that the caller may modify.
        switch (mode) {
            case TID_Audmic2:
            case TID_Audmic:
            case TID_Audmic3:
            case TID_AudHeadsetmic:
                String[] audiomic_permission = new String[1];
                audiomic_permission[0] = ("android.permission.RECORD_AUDIO");
                return audiomic_permission;
            case TID_CamRearCamtest:
            case TID_CamFrontCamtest:
            case TID_CamFlashTest:
            case TID_CamAmberFlashTest:
                String[] camera_permission = new String[1];
                camera_permission[0] = ("android.permission.CAMERA");
                return camera_permission;

            case TID_WifiScan:
            case TID_GPS:
                String[] RadioRF_Permission = new String[1];
                RadioRF_Permission[0] = ("android.permission.ACCESS_FINE_LOCATION");
                return RadioRF_Permission;

            // For tests that need no permission, the array still has one element: the
            // permissions_none resource string. Callers must compare against that string rather
            // than checking for an empty array.
            default:
                String[] none = new String[1];
                none[0] = (MyApp.getAppContext().getString(R.string.permissions_none));
                return none;
        }
    }

    //Holds the status, measurements and duration of every test
    public class TestResults implements Serializable {
        /**
         * This is the same array as AllTests, not a copy. The methods below never read it: slots
         * are found by subtracting 111 from the ID, so slot order follows ID order, not the order
         * of AllTests.
         */
        final int[] TestIDs;
        final TestStatus[] Status;
        final String[] Measurement, Measurement2;
        final Long[] Timespan;

        /**
         * The array length comes from TestsList. With AllTests that is 38, which exactly covers
         * indexes 0 to 37 for IDs 111 to 148.
         */
        TestResults(int[] TestsList) {
            this.TestIDs = TestsList;
            this.Status = new TestStatus[TestsList.length];
            // Every test starts as Skipped, so tests that never report a result count as skipped
            // in getskippedcount and show the skipped string in getresultstr.
            Arrays.fill(Status, TestStatus.Skipped);
            this.Measurement = new String[TestsList.length];
            // Both measurement columns start with the same placeholder resource string instead of
            // null, so the getters return text even before a test has run.
            Arrays.fill(Measurement, MyApp.getAppContext().getString(R.string.testresultsnullmeasurement));
            this.Measurement2 = new String[TestsList.length];
            Arrays.fill(Measurement2, MyApp.getAppContext().getString(R.string.testresultsnullmeasurement));
            this.Timespan = new Long[TestsList.length];
            // Durations start at zero, so getduration and gettesttime return 0 for tests that have
            // not reported.
            Arrays.fill(Timespan, 0L);
        }

        /**
         * Status and timespan are always overwritten, but a null measurement keeps the value
         * already stored in its column. This lets a test update one measurement without clearing
         * the other.
         */
        public void setTSresult(int TestID, TestStatus mResult, String mMeasurement1, String mMeasurement2, Long mTimespan) {
            Status[getindexfromID(TestID)] = mResult;
            if (mMeasurement1 != null)
                Measurement[getindexfromID(TestID)] = mMeasurement1;
            if (mMeasurement2 != null)
                Measurement2[getindexfromID(TestID)] = mMeasurement2;
            Timespan[getindexfromID(TestID)] = mTimespan;
        }

        public TestStatus getresult(int TestID) {
            return Status[getindexfromID(TestID)];
        }

        /**
         * Skipped, and any future enum constant, falls to the default and returns
         * TestSkippedString.
         */
        public String getresultstr(int TestID) {
            String retString;
            switch (Status[getindexfromID(TestID)]) {
                case NotSupported:
                    retString = TestNAString;
                    break;
                case Pass:
                    retString = TestPassString;
                    break;
                case Fail:
                    retString = TestFailString;
                    break;
                default:
                    retString = TestSkippedString;
            }
            return retString;
        }

        public String getmeasurement(int TestID) {
            return Measurement[getindexfromID(TestID)];
        }

        public String getmeasurement2(int TestID) {
            return Measurement2[getindexfromID(TestID)];
        }

        /**
         * Unboxes the stored Long to a primitive long.
         */
        public long getduration(int TestID) {
            return Timespan[getindexfromID(TestID)];
        }

        /**
         * Divides the stored value by 1,000,000 using integer division, so 2,500,000,000 becomes
         * 2500 and anything below 1,000,000 becomes 0.
         */
        public Long gettesttime(int TestID) {
            return Timespan[getindexfromID(TestID)] / 1000000;
        }

        /**
         * Counts only the IDs in the list passed in, so a group array from groupselector gives the
         * pass count for that group alone. An empty list gives 0.
         */
        public int getpasscount(int[] activetestlist) {
            int passcounter = 0;
            for (int TestID : activetestlist)
                if (Status[getindexfromID(TestID)] == TestStatus.Pass)
                    passcounter++;
            return passcounter;
        }

        public int getfailcount(int[] activetestlist) {
            int failcounter = 0;
            for (int TestID : activetestlist)
                if (Status[getindexfromID(TestID)] == TestStatus.Fail)
                    failcounter++;
            return failcounter;
        }

        /**
         * Because slots start as Skipped, tests in the list that never reported a result are
         * included in this count.
         */
        public int getskippedcount(int[] activetestlist) {
            int skippedcounter = 0;
            for (int TestID : activetestlist)
                if (Status[getindexfromID(TestID)] == TestStatus.Skipped)
                    skippedcounter++;
            return skippedcounter;
        }

        /**
         * Counts only slots explicitly set to NotSupported through setTSresult; no method here
         * sets that status by itself.
         */
        public int getnacount(int[] activetestlist) {
            int nacounter = 0;
            for (int TestID : activetestlist)
                if (Status[getindexfromID(TestID)] == TestStatus.NotSupported)
                    nacounter++;
            return nacounter;
        }


        /**
         * Maps an ID to its slot by offset from the lowest ID, 111. For example, TID_Audmic (114)
         * maps to 3 and TID_Gyro (148) maps to 37. IDs outside 111 to 148, such as
         * TID_NoTestSelection (200), produce an index outside the arrays, so every public method
         * here needs IDs from that range.
         */
        private int getindexfromID(int id) {
            return id - TID_Audldspkr;
        }
    }

    //Enumeration for whether test passed or failed
    public enum TestStatus {
        /**
         * getresultstr maps NotSupported, Pass and Fail to their resource strings; Skipped uses
         * the default branch there.
         */
        NotSupported, Pass, Fail, Skipped
    }
}
