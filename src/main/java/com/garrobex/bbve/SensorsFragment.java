/*
 * Runs one of five hardware checks, chosen by an integer mode taken from the fragment arguments.
 * Mode 0 compares the sensors that exist with the ones the test suite expects; mode 1 takes the
 * proximity sensor through close, optional mid and far ranges; mode 2 asks for six device
 * orientations from the accelerometer; mode 3 asks for four light levels; mode 4 checks one
 * barometer reading against a plausible range. onViewCreated probes the sensors and sets up the
 * layout and labels for the mode, then onResume registers this fragment as the listener for that
 * mode's sensor. onSensorChanged routes each event to the matching handler, which records progress
 * in boolean flags and calls the helper's pass-button method once every goal is met. onPause
 * cancels the hold timer, unregisters the listener and stops the light reminder thread.
 */
package com.garrobex.bbve;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.Objects;

/**
 * Fragment that checks the device sensors and runs the interactive sensor tests
 * (proximity, orientation, ambient light and pressure), selected by the mode argument.
 */
public class SensorsFragment extends Fragment implements SensorEventListener {
    /**
     * Shared helper used for every text, color, toast and pass-button update in this fragment.
     */
    private final CommonHelperClass chc = new CommonHelperClass();
    private SensorManager sensorManager;
    /**
     * Only one case of the mode switch in onViewCreated runs, and it runs only when its sensor
     * exists, so at most one of these handles is assigned.
     */
    private Sensor tofsensor;
    private Sensor ambientlight;
    private Sensor pressure;
    private Sensor accelerometer;
    private Sensor magnetometer;
    /**
     * Background thread that keeps prompting for the next light level in mode 3; it is replaced on
     * every resume.
     */
    private Thread toastThread;
    private String mDarkToast;
    private String mDimToast;
    private String mIndoorToast;
    private String mBrightToast;
    /**
     * Hold-timer progress bar; onTick looks it up on each tick.
     */
    private ProgressBar mprogressBar;
    /**
     * Exclusive bounds in kPa that a barometer reading must fall between to pass.
     */
    private static final float PressureLolimit = 45.0f;
    private static final float PressureHiLimit = 110.0f;
    private boolean mclose, mmid, mfar;
    /**
     * Range the last proximity reading fell in, as one of the three IDs below, or -1 before the
     * first reading.
     */
    private int mtoflastrange = -1;
    /**
     * These IDs only need to differ from each other and from -1, since they serve as the case
     * labels in onFinish.
     */
    private static final int mcloseID = 777;
    private static final int mmidID = 888;
    private static final int mfarID = 999;
    private boolean mIsAdvancedToF;// advanced tof == tof with feedback.
    private static final int CloseEvalDistance = 3; //in cm
    private static final int MidEvalDistance = 18; //in cm
    /**
     * A 1000 ms hold with 50 ms ticks gives about 20 progress updates per hold.
     */
    private static final int passtimerduration = 1000; //in ms
    private static final int passtimertick = 50; //in ms
    /**
     * Delay in ms between light-level reminder toasts.
     */
    private static final int toastdelay=5000;
    /**
     * Selected test: 0 status, 1 proximity, 2 orientation, 3 ambient light, 4 pressure; set in
     * onCreateView.
     */
    private int Mode;
    /**
     * Goal flags for each test are never cleared while the fragment lives, so progress survives a
     * pause and resume.
     */
    private boolean mtopup, mbottomup, mleftup, mrightup, mfacedown, mfaceup;
    private boolean mdark, mdim, mlight, mbright;
    /**
     * Present flags come from SensorManager and are only ever set to true; expected flags come
     * from TestSuites.
     */
    private boolean mlightpresent, mlightexpected;
    private boolean maccelpresent, maccelexpected;
    private boolean mpressurepresent, mpressureexpected;
    private boolean mgyropresent, mgyroexpected;
    private boolean mtofpresent, mtofexpected;
    private boolean mmagnetometerpresent, mmagnetometerexpected;
    /**
     * Loop flag for the reminder thread. The UI thread writes it in onResume, onPause and
     * ambientlightaction, and the thread reads it between sleeps.
     */
    private Boolean mthreadrunning;
    /**
     * True for a right-to-left layout; drives the left/right label swap in mode 2.
     */
    private boolean isrtlmode;
    /**
     * Measures how long proximity readings stay in one range before that range counts as passed;
     * StartPasstimer starts and cancels it.
     */
    private final CountDownTimer myPassT = new CountDownTimer(passtimerduration, passtimertick) {

        public void onTick(long millisUntilFinished) {
            mprogressBar = getActivity().findViewById(R.id.pb_rangetimer);
            mprogressBar.setVisibility(View.VISIBLE);
            // Elapsed share of the hold in percent, e.g. with 600 ms left, (1000 - 600) * 100 /
            // 1000 = 40.
            int progress = (int) ((passtimerduration - millisUntilFinished) * 100 / passtimerduration);
            //update the value
            mprogressBar.setProgress(progress);
        }

        public void onFinish() {
            // the range was held for the whole timer duration
            switch (mtoflastrange) {
                case mcloseID:
                    mclose = true;
                    break;
                case mmidID:
                    mmid = true;
                    break;
                case mfarID:
                    mfar = true;
                    break;
            }
            // Redraws the labels so the range just passed turns from orange to green.
            Updaterangetext();
            mprogressBar.setVisibility(View.INVISIBLE);
            myPassT.cancel();
            // The mid flag must equal the advanced flag. Basic sensors never reach the mid range,
            // so mmid stays false and matches false. Advanced sensors must also have passed mid.
            if (mclose & (mmid == mIsAdvancedToF) & mfar) {
                chc.enableFragmentPassbutton(getActivity());//enable pass button and stop sensor data gathering.
            }
        }
    };

    public SensorsFragment() {
        // Required empty public constructor
    }

    /**
     * Inflate the layout for this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires arguments to be set on the fragment; a missing mode key falls back to 0, the
        // status screen.
        Mode = getArguments().getInt(getString(R.string.intent_mode),0);
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_sensors, container, false);
    }

    /**
     * Called immediately after {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}
     * has returned, but before any saved state has been restored in to the view.

     * @param view               The View returned by {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     */
    @Override

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Configuration config = getResources().getConfiguration();
        isrtlmode=config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // Sensor probing must run before the mode switch below, which reads the present flags.
        verifysensors();
        layoutconfig();
        // Toast texts are cached in fields here so the reminder thread only reads fields and never
        // resolves resources.
        mDarkToast = getString(R.string.toast_darklight);
        mDimToast = getString(R.string.toast_dimlight);
        mIndoorToast = getString(R.string.toast_regularlight);
        mBrightToast = getString(R.string.toast_brightlight);
        // Each mode takes its sensor handle and fills its labels only when that sensor is present;
        // otherwise the screen keeps the inflated layout text.
        switch (Mode) {
            case 0:
                sensorstatustest();
                break;
            case 1:
                if (mtofpresent) {
                    // An advanced sensor shows its distance in cm and adds the mid range; a basic
                    // one reports only close or far.
                    mIsAdvancedToF = TestSuites.CheckifAdvancedSensor(TestSuites.SensorType.TimeofFlight);
                    tofsensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                    chc.UpdateTextView(view, R.id.tv_SensorInstructions, getString(R.string.tvs_toftestinstructions), true);
                    chc.UpdateTextView(view, R.id.tv_lowvalue, getString(R.string.tvs_toftest_close), true);
                    if (mIsAdvancedToF) {
                        chc.UpdateTextView(view, R.id.tv_midvalue, getString(R.string.tvs_toftest_mid), true);
                    }
                    chc.UpdateTextView(view, R.id.tv_highvalue, getString(R.string.tvs_toftest_far), true);
                }
                break;
            case 2:
                if (maccelpresent) {
                    accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    // Under RTL, tv_leftup carries the right-up text; accelerometeraction swaps
                    // the views it colors the same way, so the green label matches its text.
                    if (isrtlmode) { //  flip both textviews and icons on RTL mode
                        chc.UpdateTextView(view, R.id.tv_leftup, getString(R.string.tvs_rightup), true);
                        chc.UpdateTextView(view, R.id.tv_rightup, getString(R.string.tvs_leftup), true);
                    } else {
                        chc.UpdateTextView(view, R.id.tv_leftup, getString(R.string.tvs_leftup), true);
                        chc.UpdateTextView(view, R.id.tv_rightup, getString(R.string.tvs_rightup), true);
                    }
                    chc.UpdateTextView(view, R.id.tv_SensorInstructions, getString(R.string.tvs_orientationinstruction), true);
                }
                break;
            case 3:
                if (mlightpresent) {
                    ambientlight = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
                    chc.UpdateTextView(view, R.id.tv_SensorInstructions, getString(R.string.tvs_amblighttestinstructions), true);
                    chc.UpdateTextView(view, R.id.tv_lowvalue, getString(R.string.tvs_lighttest_dark), true);
                    chc.UpdateTextView(view, R.id.tv_midvalue, getString(R.string.tvs_lighttest_dim), true);
                    chc.UpdateTextView(view, R.id.tv_highvalue, getString(R.string.tvs_lighttest_light), true);
                    chc.UpdateTextView(view, R.id.tv_ultrahighvalue, getString(R.string.tvs_lighttest_bright), true);
                }
                break;
            case 4:
                if (mpressurepresent) {
                    pressure = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
                    chc.UpdateTextView(view, R.id.tv_SensorInstructions, getString(R.string.tvs_barometer), true);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        // Only the light test uses the reminder thread.
        if (Mode == 3) {
            if (toastThread != null) {
                // Interrupting wakes the old thread from its sleep so it returns, leaving a single
                // reminder loop.
                toastThread.interrupt();
                toastThread = null;
            }
            toastThread= new Thread() {
                @Override
                public void run() {
                    // The loop ends within one delay after onPause, or after ambientlightaction
                    // clears the flag. The second check after the sleep drops a toast that came
                    // due after the flag was cleared.
                    while (mthreadrunning) {
                            try {
                                //noinspection BusyWait
                            sleep(toastdelay,0);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Interrupted by the next onResume: that thread takes over.
                        return;
                    }
                    if (mthreadrunning) {
                        AmbientLightToast();
                    }
                }
                }
            }

             ;
            // Set before start so the new thread's first check sees true.
            mthreadrunning = true;
            toastThread.start();
        }
        super.onResume();
        // Probes again on each resume; since flags only turn on, a sensor seen earlier stays
        // counted.
        verifysensors();// check for sensor availability and config.
        // Mode 0 registers no listener, so the status screen receives no events.
        registersensorlistener();
        chc.testinprogress(getActivity());// prevent screen from sleeping
    }

    /**
     * Prompts for the first level not yet reached, in the order dark, dim, indoor, bright; e.g.
     * with dark and dim done, the indoor text is shown. Runs on the reminder thread.
     */
    private void AmbientLightToast() {
        String tmpmsg="";
        if (!mdark)
            tmpmsg = mDarkToast;
        else if (!mdim)
            tmpmsg = mDimToast;
        else if (!mlight)
            tmpmsg = mIndoorToast;
        else if (!mbright)
            tmpmsg = mBrightToast;
        chc.showToast(getActivity(), tmpmsg, false, 450);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling the timer keeps a hold from completing while paused; clearing the flag lets
        // the reminder thread end after its current sleep.
        myPassT.cancel();
        sensorManager.unregisterListener(this);
        mthreadrunning=false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
            // Only the mode's own sensor is registered, so each event belongs to the handler for
            // the current mode.
            if (Mode==1 ) {
                tofaction(event);
            }
            else if (Mode==2)  {
                accelerometeraction(event);
            }
            else if (Mode==3)  {
                ambientlightaction(event);
            }
            else if (Mode==4)  {
                pressureaction(event);
            }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private void registersensorlistener(){
        if (Mode==1) {
         sensorManager.registerListener(this,tofsensor,SensorManager.SENSOR_DELAY_NORMAL);
        }
        else if(Mode==2) {
            sensorManager.registerListener(this,accelerometer,SensorManager.SENSOR_DELAY_NORMAL);
        }
        else if(Mode==3) {
            sensorManager.registerListener(this,ambientlight,SensorManager.SENSOR_DELAY_NORMAL);
        }
        else if(Mode==4) {
            sensorManager.registerListener(this,pressure,SensorManager.SENSOR_DELAY_NORMAL);
        }
    }
    /**
     * Shows the status panel for mode 0 and the orientation panel for mode 2; the other modes keep
     * the data group as inflated.
     */
    private void layoutconfig() {
        switch (Mode) {
            case 0:
                RelativeLayout rl = getActivity().findViewById(R.id.rl_sensordatagroup);
                rl.setVisibility(View.INVISIBLE);
                RelativeLayout rl2 = getActivity().findViewById(R.id.rl_sensorstatus);
                rl2.setVisibility(View.VISIBLE);
                break;
            case 2:
                RelativeLayout rl3 = getActivity().findViewById(R.id.rl_sensordatagroup);
                rl3.setVisibility(View.INVISIBLE);
                RelativeLayout rl4 = getActivity().findViewById(R.id.rl_sensorstatus);
                rl4.setVisibility(View.INVISIBLE);
                RelativeLayout rl5 = getActivity().findViewById(R.id.rl_orientation);
                rl5.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Colors each sensor's status green when present and red when absent. Only the barometer has a
     * third state: white "not available" when it is absent and not expected.
     */
    private void sensorstatustest() {
        //Accelerometer sensor

        chc.UpdateTextView(getView(),R.id.tv_accelstatus,getString(maccelpresent? R.string.tvs_SensorGood : R.string.tvs_SensorError),true, ContextCompat.getColor(getActivity(),maccelpresent ? R.color.LimeGreen : R.color.Red));

        chc.UpdateTextView(getView(),R.id.tv_pressurestatus,getString(mpressurepresent? R.string.tvs_SensorGood : (mpressureexpected? R.string.tvs_SensorError : R.string.tvs_SensorNotAvailable)),true, ContextCompat.getColor(getActivity(),mpressurepresent ? R.color.LimeGreen : (mpressureexpected ? R.color.Red : R.color.White)));

        chc.UpdateTextView(getView(),R.id.tv_lightstatus,getString(mlightpresent? R.string.tvs_SensorGood : R.string.tvs_SensorError),true, ContextCompat.getColor(getActivity(),mlightpresent ? R.color.LimeGreen : R.color.Red));
        //gyrometer

        chc.UpdateTextView(getView(),R.id.tv_gyrostatus,getString(mgyropresent? R.string.tvs_SensorGood : R.string.tvs_SensorError),true, ContextCompat.getColor(getActivity(),mgyropresent ? R.color.LimeGreen : R.color.Red));
        //magnetometer
        chc.UpdateTextView(getView(),R.id.tv_magstatus,getString(mmagnetometerpresent? R.string.tvs_SensorGood : R.string.tvs_SensorError),true, ContextCompat.getColor(getActivity(),mmagnetometerpresent ? R.color.LimeGreen : R.color.Red));
        //ToF sensor
        chc.UpdateTextView(getView(),R.id.tv_proxstatus,getString(mtofpresent? R.string.tvs_SensorGood : R.string.tvs_SensorError),true, ContextCompat.getColor(getActivity(),mtofpresent ? R.color.LimeGreen : R.color.Red));
        // Passes only when every presence flag matches its expectation. A missing sensor that is
        // not expected still passes, while a present sensor that is not expected does not.
        if (maccelpresent==maccelexpected & mpressurepresent==mpressureexpected  
        & mlightpresent ==mlightexpected & mgyropresent==mgyroexpected
        & mmagnetometerpresent==mmagnetometerexpected & mtofpresent==mtofexpected ) {
            chc.enableFragmentPassbutton(getActivity());
        }

    }

    /**
     * Each sensor type counts as present when SensorManager returns a default sensor for it; its
     * expectation comes from TestSuites for the same type.
     */
    private void verifysensors() {
       if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!=null) {
           maccelpresent = true;
       }
        maccelexpected= TestSuites.CheckIfSensorExpected(TestSuites.SensorType.Accelerometer);
       if (sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)!=null) {
            mtofpresent = true;
        }
        mtofexpected= TestSuites.CheckIfSensorExpected(TestSuites.SensorType.TimeofFlight);
       if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)!=null) {
            mmagnetometerpresent = true;
        }
        mmagnetometerexpected= TestSuites.CheckIfSensorExpected(TestSuites.SensorType.Magnetometer);
        if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)!=null) {
            mgyropresent = true;
        }
        mgyroexpected= TestSuites.CheckIfSensorExpected(TestSuites.SensorType.Gyrometer);
        if (sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)!=null) {
            mlightpresent = true;
        }
        mlightexpected= TestSuites.CheckIfSensorExpected(TestSuites.SensorType.AmbientLight);
        if (sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE)!=null) {
            mpressurepresent = true;
        }
        mpressureexpected= TestSuites.CheckIfSensorExpected(TestSuites.SensorType.Pressure);

    }

    private void tofaction(SensorEvent event) {
        // The reading is truncated to whole cm before ranging, e.g. 2.9 becomes 2 and counts as
        // close.
        evaluatedistance((int) event.values[0]);
        String tmpmsg = String.valueOf(event.values[0]); // sensor reading distance in cm
        // Labels are redrawn after evaluatedistance has updated the last range, so the current
        // range shows orange.
        Updaterangetext();
        if (mIsAdvancedToF){
            chc.UpdateTextView(getView(), R.id.tvs_sensordata, tmpmsg + " cm", true);
        } else {
            // A basic sensor shows the range name instead of the raw number.
            tmpmsg = getString((mtoflastrange == mcloseID) ? R.string.tvs_toftest_close : R.string.tvs_toftest_far);
            chc.UpdateTextView(getView(), R.id.tvs_sensordata, tmpmsg, true);
        }
    }

    /**
     * Maps a distance to a range. The hold timer starts only when the range changes and that range
     * is not yet passed; entering an already passed range cancels a running hold. Advanced
     * example: 2 is close, 10 is mid, 18 or more is far. For a basic sensor, anything above 3 is
     * far.
     */
    private void evaluatedistance(int ProxValue) {
        if (ProxValue< CloseEvalDistance ) {
            if (mtoflastrange!=mcloseID) {
                StartPasstimer(!mclose);
            }
            mtoflastrange = mcloseID;
        } else {
            if (!mIsAdvancedToF) {// basic ToF units only have close and far
                // For a basic sensor, a reading of exactly 3 matches no branch and keeps the
                // previous range.
                if (ProxValue > CloseEvalDistance) {
                    if (mtoflastrange != mfarID) {
                        StartPasstimer(!mfar);
                    }
                    mtoflastrange = mfarID;
                }
            } else {
                if (ProxValue< MidEvalDistance) {
                    if (mtoflastrange!=mmidID) {
                            StartPasstimer(!mmid);
                    }
                    mtoflastrange = mmidID;
                } else {
                    if (mtoflastrange!=mfarID) {
                            StartPasstimer(!mfar);
                    }
                    mtoflastrange = mfarID;
                }
            }
        }
    }

    /**
     * Each label is green once passed, orange while readings are in its range, and white
     * otherwise; the mid label is drawn only for advanced sensors.
     */
    private void Updaterangetext() {
        if (mclose) {
            chc.UpdateTextView(getView(), R.id.tv_lowvalue, getString(R.string.tvs_toftest_close), true, ContextCompat.getColor(getActivity(), R.color.LimeGreen));
        } else {
            if (mtoflastrange== mcloseID) {
                chc.UpdateTextView(getView(), R.id.tv_lowvalue, getString(R.string.tvs_toftest_close), true, ContextCompat.getColor(getActivity(), R.color.Orange500));
            } else {
                chc.UpdateTextView(getView(), R.id.tv_lowvalue, getString(R.string.tvs_toftest_close), true, ContextCompat.getColor(getActivity(), R.color.White));
            }
        }
        if (mIsAdvancedToF) {
            if (mmid) {
                chc.UpdateTextView(getView(), R.id.tv_midvalue, getString(R.string.tvs_toftest_mid), true, ContextCompat.getColor(getActivity(), R.color.LimeGreen));
            } else {
                if (mtoflastrange == mmidID) {
                    chc.UpdateTextView(getView(), R.id.tv_midvalue, getString(R.string.tvs_toftest_mid), true, ContextCompat.getColor(getActivity(), R.color.Orange500));
                } else {
                    chc.UpdateTextView(getView(), R.id.tv_midvalue, getString(R.string.tvs_toftest_mid), true, ContextCompat.getColor(getActivity(), R.color.White));
                }
            }
        }
        if (mfar) {
            chc.UpdateTextView(getView(), R.id.tv_highvalue, getString(R.string.tvs_toftest_far), true, ContextCompat.getColor(getActivity(), R.color.LimeGreen));
        } else {
            if (mtoflastrange== mfarID) {
                chc.UpdateTextView(getView(), R.id.tv_highvalue, getString(R.string.tvs_toftest_far), true, ContextCompat.getColor(getActivity(), R.color.Orange500));
            } else {
                chc.UpdateTextView(getView(), R.id.tv_highvalue, getString(R.string.tvs_toftest_far), true, ContextCompat.getColor(getActivity(), R.color.White));
            }
        }
    }

    /**
     * Starts the hold when true; otherwise cancels it and hides the bar.
     */
    private void StartPasstimer(Boolean Start) {
        if (Start) {
            myPassT.start();
        } else {
            myPassT.cancel();
            mprogressBar.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Once all four levels have been seen, the test passes and the reminder loop is told to stop.
     */
    private void ambientlightaction(SensorEvent event) {
        evaluatelight((int) event.values[0]);
        // The display rounds to the nearest lux while evaluatelight truncates, e.g. 4.6 shows as 5
        // but counts as dark.
        String tmpmsg = String.valueOf(Math.round(event.values[0]));
        chc.UpdateTextView(getView(), R.id.tvs_sensordata, tmpmsg + " Lux", true);
        if (mdark & mdim & mlight & mbright) {
            chc.enableFragmentPassbutton(getActivity());
            mthreadrunning = false;
        }
    }

    // lux thresholds for dark, dim, indoor and bright light
    private void evaluatelight(int Lux){
        // Upper bounds are exclusive: 0 to 4 is dark, 5 to 79 dim, 80 to 999 indoor, 1000 and up
        // bright. Each reading marks one level, and the levels accumulate across readings.
        if(Lux <5){
            chc.UpdateTextView(getView(), R.id.tv_lowvalue, getString(R.string.tvs_lighttest_dark), true, ContextCompat.getColor(getActivity(), R.color.LimeGreen));
            mdark=true;
        }
        else if(Lux <80){
            chc.UpdateTextView(getView(), R.id.tv_midvalue, getString(R.string.tvs_lighttest_dim), true, ContextCompat.getColor(getActivity(), R.color.LimeGreen));
            mdim=true;

        }
        else if(Lux <1000){
            chc.UpdateTextView(getView(), R.id.tv_highvalue, getString(R.string.tvs_lighttest_light), true, ContextCompat.getColor(getActivity(), R.color.LimeGreen));
            mlight=true;
        }
        else{
            chc.UpdateTextView(getView(), R.id.tv_ultrahighvalue, getString(R.string.tvs_lighttest_bright), true, ContextCompat.getColor(getActivity(), R.color.LimeGreen));
            mbright=true;
        }

    }

    private void pressureaction(SensorEvent event) {
        // The barometer reports hPa. Rounding to whole hPa and dividing by 10 gives kPa with one
        // decimal, e.g. 1013.25 becomes 1013, then 101.3 kPa, which lies inside 45 to 110 and
        // passes.
        float Hpascal = (float) Math.round(event.values[0]);
        float kPaValue = (Hpascal/10);
        String tmpmsg = String.valueOf(kPaValue);
        chc.UpdateTextView(getView(), R.id.tv_midvalue, getString(R.string.tvs_uncorrectedpressure), true);
        chc.UpdateTextView(getView(), R.id.tvs_sensordata, tmpmsg + " kPa", true);
        // Each reading is judged on its own, and the value string goes along with the pass call. A
        // failing reading shows the fail instructions, but a later reading can still pass.
        if (kPaValue>PressureLolimit & kPaValue<PressureHiLimit) {
            chc.enableFragmentPassbutton(getActivity(), tmpmsg);
        } else {
            chc.UpdateTextView(getView(), R.id.tv_SensorInstructions, getString(R.string.tvs_barometerfail), true);
        }
    }

    private void accelerometeraction(SensorEvent event) {
        String orientation;
        // The event values are the accelerometer's x, y and z axes.
        orientation = displayorientation(event.values[0], event.values[1], event.values[2]);
        // Compares the result with the resource strings; a reading outside every orientation band
        // matches none of them and changes nothing.
        if (Objects.equals(orientation, getString(R.string.tvs_topup))) {
            chc.UpdateTextView(getView(), R.id.tv_topup, ContextCompat.getColor(getActivity(), R.color.LimeGreen));
            mtopup=true;
        } else if (Objects.equals(orientation, getString(R.string.tvs_bottomup))) {
            chc.UpdateTextView(getView(), R.id.tv_bottomup, ContextCompat.getColor(getActivity(), R.color.LimeGreen));
            mbottomup=true;
        } else if (Objects.equals(orientation, getString(R.string.tvs_rightup))) {

            // Under RTL the labels were swapped in onViewCreated, so right-up lights tv_leftup,
            // which shows the right-up text.
            if (isrtlmode) {
                // is actually left
                   chc.UpdateTextView(getView(), R.id.tv_leftup, ContextCompat.getColor(getActivity(), R.color.LimeGreen));
            } else {
                    chc.UpdateTextView(getView(), R.id.tv_rightup, ContextCompat.getColor(getActivity(), R.color.LimeGreen));
            }
            mrightup = true;
        } else if (Objects.equals(orientation, getString(R.string.tvs_leftup))) {
            if (isrtlmode) {
                // is actually right
                chc.UpdateTextView(getView(), R.id.tv_rightup, ContextCompat.getColor(getActivity(), R.color.LimeGreen));
            } else {
                chc.UpdateTextView(getView(), R.id.tv_leftup, ContextCompat.getColor(getActivity(), R.color.LimeGreen));
            }
            mleftup=true;
        } else if (Objects.equals(orientation, getString(R.string.tvs_facedown))) {
            chc.UpdateTextView(getView(), R.id.tv_facedown, ContextCompat.getColor(getActivity(), R.color.LimeGreen));
            mfacedown=true;
        } else if (Objects.equals(orientation, getString(R.string.tvs_faceup))) {
            chc.UpdateTextView(getView(), R.id.tv_faceup, ContextCompat.getColor(getActivity(), R.color.LimeGreen));
            mfaceup = true;
        }
        // All six orientations must be seen, in any order.
        if (mtopup & mbottomup & mrightup & mleftup & mfacedown & mfaceup) {//enable pass button; stop sensor data gathering.
            chc.enableFragmentPassbutton(getActivity());

        }
    }

    /**
     * Computes each axis's tilt out of the plane of the other two, in whole degrees, from the
     * gravity vector. E.g. lying flat with x = 0, y = 0, z = 9.81 gives X 0 and Y 0, while Z is
     * atan(9.81 / 0) = atan(+Infinity) = 90, so the result is face up.
     */
    private String displayorientation(double x, double y, double z) {
        double mAngleX;
        double mAngleY;
        double mAngleZ;
        String orientation="";
        int tolerance=10; // 10 degrees
        boolean xzero = false;
        boolean yzero = false;
        boolean zzero = false;
        double rad = Math.PI / 180.0d;
        mAngleX = Math.round(Math.atan(x / Math.sqrt(y * y + z * z)) / rad);
        mAngleY = Math.round(Math.atan(y / Math.sqrt(x * x + z * z)) / rad);
        mAngleZ = Math.round(Math.atan(z / Math.sqrt(x * x + y * y)) / rad);

        // An axis counts as level when its angle is strictly within plus or minus 10 degrees.
        if (mAngleX<tolerance & mAngleX>-tolerance) {
            xzero=true;
        }
        if (mAngleY<tolerance & mAngleY>-tolerance) {
            yzero=true;
        }
        if (mAngleZ<tolerance & mAngleZ>-tolerance) {
            zzero=true;
        }
        // A match needs two axes level and the third beyond plus or minus 80 degrees. The checks
        // run in this order and the first matching plane wins; angles in between return the
        // initial value unchanged.
        if (xzero && yzero) { //test for in the x-y plane
            if (mAngleZ>80) {
                orientation=getString(R.string.tvs_faceup);//Facing Up
            } else if (mAngleZ<-80) {
                orientation=getString(R.string.tvs_facedown); //Face Down
            }
        } else if (xzero && zzero) { //test for in the x-z plane
            if (mAngleY>80) {
                orientation=getString(R.string.tvs_topup);//Top Up
            } else if (mAngleY<-80) {
                orientation=getString(R.string.tvs_bottomup); //Bottom Up
            }
        } else if (yzero && zzero) { //test for in the y-z plane
            if (mAngleX>80) {
                orientation=getString(R.string.tvs_rightup);
            } else if (mAngleX<-80) {
                orientation=getString(R.string.tvs_leftup);

            }
        }
        return orientation;
    }

}
