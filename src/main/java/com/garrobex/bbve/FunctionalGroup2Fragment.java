/*
 * Runs one of four hardware checks, chosen by the mode argument: 0 sweeps the window's screen
 * brightness, 1 waits for a SIM, 2 walks the user through a keyboard-slider and keyboard-backlight
 * sequence, and 3 waits for storage larger than 1 GB. Mode 0 is driven by a CountDownTimer that
 * the button starts, and it steps the brightness on the main thread until both ends have been
 * reached. Modes 1 to 3 are polled from a background thread that onResume starts and onPause
 * stops, and that thread posts each view change back with runOnUiThread. On success each mode asks
 * the helper to enable the activity's pass button.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import java.io.File;
import java.util.Objects;

/**
 * Acts as its own click listener for the single button and as the light-sensor listener that mode
 * 2 relies on.
 */
public class FunctionalGroup2Fragment extends Fragment implements View.OnClickListener, SensorEventListener {

    private final CommonHelperClass chc = new CommonHelperClass();
    private final Networkinfo mNetworkInfo = new Networkinfo();
    private final Storageinfo mstorageinfo = new Storageinfo();
    /**
     * Set only by initsensor when a default light sensor exists.
     */
    private Boolean mlightpresent = false;
    private Boolean mslideropen;

    private int Mode;
    private boolean mBottomHit;
    /**
     * mTopHit and mBottomHit record which brightness limits the sweep has reached, and onTick
     * chooses the step direction from them.
     */
    private boolean mTopHit;

    private SensorManager sensorManager;
    private Sensor ambientlight;
    private Boolean mpolling;
    private int mpollingdelay = 200;
    private Thread pollThread;
    /**
     * Stage of the mode 2 state machine, from 0 to 3, advanced only by KeyboardBLthread.
     */
    private int mbacklightteststage = 0;
    /**
     * Starts high so that the covered-sensor check below 20 lux fails until a real reading
     * arrives.
     */
    private int mLux = 1000;

    private float originbrightness;

    /**
     * Resolved once, when the class is first loaded, from a string resource; ReadBLStatus reads
     * the keyboard backlight level from this path.
     */
    private static final String backlightpath = MyApp.getAppContext().getString(R.string.fns_kb_bl_brightness);

    // timer driving the screen backlight sweep
    private final CountDownTimer myCDT = new CountDownTimer(30000, 500) {
        // Fires every 500 ms for up to 30 s. The step goes up while the two limit flags are equal
        // and down while only the top has been hit. From the default 0.5 the brightness climbs to
        // 1.0, falls to the 0.01 floor, then climbs until it is above 0.5, which takes about 21
        // ticks.
        @Override
        public void onTick(long millisUntilFinished) {

            chc.testinprogress(getActivity());

            switch (Mode) {
                case 0:
                    // update display brightness
                    incrementBrightness(mTopHit == mBottomHit);

                    break;
                default:
                    break;

            }
        }

        // Runs only when the sweep has not finished within 30 s, because a completed sweep cancels
        // the timer first; re-enabling the button lets the user start the sweep again.
        @Override
        public void onFinish() {

            // enable next/pass button
            switch (Mode) {
                case 0:
                    chc.EnableButton(getView(), R.id.btn_Functional2);
                    break;
                default:
                    // do nothing
                    break;
            }

            //  stop the timer
            myCDT.cancel();

        }
    };

    public FunctionalGroup2Fragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // getArguments must be non-null here because getInt is called on it directly; a missing
        // mode key falls back to 0, the brightness sweep.
        Bundle bundle = this.getArguments();
        Mode = bundle.getInt(getString(R.string.intent_mode), 0);
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_functional_group2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        switch (Mode) {
            case 0:

                // start with the screen as black as possible
                setBrightness(0, true);

                // set button text to the screen backlight test text
                chc.UpdateButtontxt(view, R.id.btn_Functional2, getString(R.string.btns_Starttest), true);

                //update the instructions text
                chc.UpdateTextView(view, R.id.tv_Functional2Instructions, getString(R.string.tvs_backlightsweep), true);
                break;
            case 1:
                chc.UpdateTextView(view, R.id.tv_Functional2Instructions, getString(R.string.tvs_simtestinstruction), true);
                break;
            case 2:
                initsensor();
                // Any value other than HARDKEYBOARDHIDDEN_YES, including undefined, counts as the
                // slider being open.
                mslideropen = (getActivity().getResources().getConfiguration().hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES);

                if (mslideropen) {
                    // With the slider already open, stage 1's first poll finds it not closed and
                    // sends the machine back to stage 0.
                    mbacklightteststage = 1;
                }
                break;

            case 3:
                chc.UpdateTextView(view, R.id.tv_Functional2Instructions, getString(R.string.tvs_btlistformat, getString(R.string.tvs_sdtestinstruction), getString(R.string.tvs_sdtestwarning)), true);

                break;
        }

        // The button is wired in every mode, but onClick starts work only in mode 0.
        Button bt = (Button) view.findViewById(R.id.btn_Functional2);
        bt.setOnClickListener(this);
    }

    @Override
    public void onResume() {

        // Only the polling modes start a thread; the listener registration does nothing unless
        // initsensor found a light sensor, which happens only in mode 2.
        if ((Mode == 1) | (Mode == 2) | (Mode == 3)) {
            registersensorlistener();

            // The interrupt ends the old thread, which would otherwise go on beside the new one.
            if (pollThread != null) {
                pollThread.interrupt();
                pollThread = null;
            }

            pollThread = new Thread() {
                @Override
                public void run() {

                    // onPause clears mpolling, and its interrupt also wakes the sleep below, so
                    // the loop ends without waiting out the delay.
                    while (mpolling) {
                        switch (Mode) {
                            case 1:
                                SIMThread();
                                break;
                            case 2:
                                KeyboardBLthread();
                                break;
                            case 3:
                                SDThread();
                                break;
                        }

                        try {
                            sleep(mpollingdelay, 0);
                            // The first poll follows 200 ms after resume and later ones 1000 ms
                            // apart; the field is never reset, so threads from later resumes wait
                            // 1000 ms from the start.
                            mpollingdelay = 1000;

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // Interrupted by the next onResume: that thread takes over.
                            return;
                        }
                    }
                }
            };

            // Set before start because mpolling is a Boolean that begins as null, and unboxing
            // null in the loop condition would throw.
            mpolling = true;
            pollThread.start();
        }

        super.onResume();
    }

    /**
     * Runs on the poll thread, where the refresh happens, and only the view updates are posted to
     * the main thread. Objects.equals gives false instead of throwing when SIMSTATUS is null.
     * Polling continues after a SIM is found, so the same updates are posted again on each poll.
     */
    private void SIMThread() {

        mNetworkInfo.Refresh(getActivity());

        if (Objects.equals(mNetworkInfo.SIMSTATUS, Networkinfo.SIM_STATUS_PRESENT)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    chc.enableFragmentPassbutton(getActivity());
                    chc.UpdateTextView(getView(), R.id.tv_Functional2Instructions, getString(R.string.tvs_simdetected), true);
                    ((BaseTestActivity) getActivity()).changebackground(R.drawable.sim_background);
                }
            });

        }
    }

    /**
     * State machine advanced once per poll: stage 0 waits for the slider to close, 1 waits for the
     * light sensor to be covered while closed, 2 waits for the slider to open while still covered,
     * and 3 waits for the backlight file to read above 0. Opening or closing the slider out of
     * order sends it back to stage 0.
     */
    private void KeyboardBLthread() {

        mslideropen = (getActivity().getResources().getConfiguration().hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES);

        switch (mbacklightteststage) {
            case 0:
                // if open, prompt to close

                if (mslideropen) {

                    // change the instructions
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            chc.UpdateTextView(getView(), R.id.tv_Functional2Instructions, getString(R.string.tvs_close_keyboard), true);
                            ((BaseTestActivity) getActivity()).changebackground(R.drawable.slider_closed);
                        }
                    });

                } else {
                    mbacklightteststage = 1;
                }
                break;
            case 1:
                // if closed, prompt to cover the light sensor
                if (!mslideropen) {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            chc.UpdateTextView(getView(), R.id.tv_Functional2Instructions, getString(R.string.tvs_Coverlightsensor), true);
                            ((BaseTestActivity) getActivity()).changebackground(R.drawable.timeofflight);
                        }
                    });
                    // Below 20 lux counts as covered; without any sensor reading mLux stays at
                    // 1000, and this stage never advances.
                    if (mLux < 20) {
                        mbacklightteststage = 2;
                    }
                } else {
                    mbacklightteststage = 0;
                }
                break;
            case 2:
                if (!mslideropen) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            chc.UpdateTextView(getView(), R.id.tv_Functional2Instructions, getString(R.string.tvs_open_keyboard), true);
                            ((BaseTestActivity) getActivity()).changebackground(R.drawable.keyboard_no_arrow);
                        }
                    });
                } else if ((mslideropen & (mLux < 20))) {
                    // The slider opened while the sensor was still dark.
                    mbacklightteststage = 3;
                } else {
                    mbacklightteststage = 0;
                }
                break;
            case 3:
                if (mslideropen) {

                    // read the keyboard backlight file, look for a value other than 0
                    if (ReadBLStatus() > 0) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                chc.UpdateTextView(getView(), R.id.tv_Functional2Instructions, getString(R.string.tvs_keyboard_bl_done), true);
                                ((BaseTestActivity) getActivity()).changebackground(R.drawable.keyboard_bl_on);
                                chc.enableFragmentPassbutton(getActivity());
                            }
                        });
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((BaseTestActivity) getActivity()).changebackground(R.drawable.keyboard_no_arrow);
                                // While the backlight reads 0 the stage stays at 3, so the file is
                                // read again on the next poll.
                                chc.testinprogress(getActivity());
                            }

                        });
                    }

                } else {
                    mbacklightteststage = 0;
                }
                break;
            default:
                break;
        }

        ReadBLStatus();
    }

    /**
     * Reports only when hasStorage is true and the total is more than 1 GB; smaller media leave
     * the pass button untouched while polling goes on.
     */
    private void SDThread() {

        if (mstorageinfo.hasStorage()) {
            //see if  memory size greater than 1GB
            if (mstorageinfo.gigabytesTotal(true) > 1) {
                //success  we have what appears to be a valid SD card
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        chc.enableFragmentPassbutton(getActivity());

                        // Sizes are rounded to two decimals by scaling by 100, rounding and
                        // dividing back: 14.8372 becomes 1483.72, then 1484, then 14.84.
                        chc.UpdateTextView(getView(), R.id.tv_Functional2Instructions, getString(R.string.tvs_sddetected, getString(R.string.tvs_memory_amount, Math.round(mstorageinfo.gigabytesAvailable(true) * 100.0) / 100.0, Math.round(mstorageinfo.gigabytesTotal(true) * 100.0) / 100.0), getString(R.string.tvs_gbavailable)), true);
                        ((BaseTestActivity) getActivity()).changebackground(R.drawable.media_background);

                    }
                });
            }
        }
    }

    @Override
    public void onPause() {

        // Only mode 2 creates sensorManager through initsensor; in the other modes it stays null,
        // so this call must not run there.
        if (Mode == 2) {
            sensorManager.unregisterListener(this);
        }

        mpolling = false;
        if (pollThread != null) {
            pollThread.interrupt();
        }

        super.onPause();

        //stop the timer
        myCDT.cancel();
        if (Mode == 0) {
            // A sweep cut short leaves the window at a forced brightness: put the saved one back.
            WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
            lp.screenBrightness = originbrightness;
            getActivity().getWindow().setAttributes(lp);
        }

        // Hides the brightness overlay in every mode, so an interrupted sweep leaves no percentage
        // on screen.
        chc.UpdateTextView(getView(), R.id.tv_displayoverlay, "", false);
    }

    /**
     * ambientlight stays null when the device has no light sensor, and registersensorlistener then
     * skips registration.
     */
    private void initsensor() {
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

        // check ambient light sensor
        if (sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) != null) {
            mlightpresent = true;
        }

        // set if present
        if (mlightpresent) {
            ambientlight = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        }
    }

    private void registersensorlistener() {
        // register sensor listeners
        if (ambientlight != null & sensorManager != null) {
            sensorManager.registerListener(this, ambientlight, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Returns 0 when the file is absent, so a device without this node never passes stage 3.
     */
    private long ReadBLStatus() {
        long result = 0;
        File f = new File(backlightpath);

        if (f.exists()) {
            result = OneLineReader.getValue(f, false);
        }
        return result;
    }

    /**
     * With init true, this only saves the current window brightness in originbrightness for later
     * restoring and changes nothing. With init false, brightness is a percentage, so 45 becomes
     * 0.45, and any result under 0.01 is raised to 0.01.
     */
    private void setBrightness(int brightness, boolean init) {

        Window w = getActivity().getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();

        if (init) {
            // read the current backlight settings and save them
            originbrightness = lp.screenBrightness;

        } else {
            // set the brightness
            lp.screenBrightness = brightness / 100.0f;
            // the screen stays black between 0 and 0.01
            if (lp.screenBrightness < 0.01f) {
                lp.screenBrightness = 0.01f;
            }
            w.setAttributes(lp);

        }
    }

    private void incrementBrightness(boolean up) {
        Window w = getActivity().getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();

        // pull the current value or use .5 as the default
        float currentbrightness = lp.screenBrightness;

        // -1 is the window's no-override value, and it is treated as 0.5 so that the first step
        // has a number to start from.
        if (currentbrightness == -1) {
            currentbrightness = .5f;
        }

        // increment by 10%
        if (up) {

            // if we are at the bottom, need to get the screen illuminated again
            if (lp.screenBrightness == 0.01f) {
                // From the 0.01 floor, adding 0.09 lands on 0.10, which keeps the upward steps on
                // tenths.
                lp.screenBrightness = currentbrightness + .09f;
            } else {
                lp.screenBrightness = currentbrightness + .1f;
            }

        } else {
            lp.screenBrightness = currentbrightness - .1f;
        }

        // the screen stays black between 0 and 0.01
        // check for top and bottom limits
        if (lp.screenBrightness < 0.01f) {
            lp.screenBrightness = 0.01f;
            // Hitting the floor flips the direction back to up on the next tick, because both
            // flags are then equal.
            mBottomHit = true;
        }

        if (lp.screenBrightness >= 1f) {
            lp.screenBrightness = 1f;
            // Hitting the top makes the flags differ, so onTick steps down from the next tick.
            mTopHit = true;
        }

        // set the text of the overlay
        chc.UpdateTextView(getView(), R.id.tv_displayoverlay, Math.round(lp.screenBrightness * 100) + "%", true);
        // if we've hit both limits and the backlight is more than 50% we can cleanup the test.  We hit 1 and .01 before getting to 50%
        if (mTopHit & mBottomHit & (lp.screenBrightness > .5)) {

            // set the brightness back to the origin brightness value
            lp.screenBrightness = originbrightness;

            // clear the text and hide the overlay
            chc.UpdateTextView(getView(), R.id.tv_displayoverlay, "", false);

            // stop the timer
            myCDT.cancel();

            // enable test completed
            // enable next/pass button
            chc.enableFragmentPassbutton(getActivity());
            // The start button stays disabled after a completed sweep, since only onFinish
            // re-enables it and the timer has now been cancelled.
            chc.DisableButton(getView(), R.id.btn_Functional2);
        }
        // Applied last, so on completion the restored originbrightness is what the window
        // receives.
        w.setAttributes(lp);
    }

    @Override
    public void onClick(View v) {

        // Called for every click in any mode; only mode 0 then goes on to start the sweep.
        chc.testinprogress(getActivity());

        switch (Mode) {
            case 0:
                // disable button, start timer
                chc.DisableButton(v, R.id.btn_Functional2);
                myCDT.start();

                break;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // For a light sensor, values[0] is the illuminance in lux, truncated to an int, so 19.9
        // becomes 19 and counts as covered. It is written on the main thread and read by the poll
        // thread.
        mLux = (int) event.values[0];
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
