/*
 * Runs a charger check in one of two modes taken from the "Mode" argument: mode 0 walks the tester
 * through three stages (USB power, then AC power, then unplugging), and mode 1 checks a wireless
 * charging source. A background thread started in onResume posts RefreshUSBstate to the UI thread
 * every two seconds, and that method reads the battery and advances the stage flags pass1 to pass3
 * in order. Current is measured by one shared CountDownTimer that keeps the peak reading in
 * mMaxcurrent and sets mReadcomplete, while mIsrunning tells the poller a read is under way.
 * onPause stops both the poller and the timer.
 */
package com.garrobex.bbve;

import android.app.Fragment;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

public class USBChargeFragment extends Fragment implements View.OnClickListener {

    /**
     * Milliseconds the poll thread sleeps between UI refreshes.
     */
    private static final int pollingdelay = 2000;
    /**
     * A USB or wireless peak above this ends the read early; a final peak at or below it is shown
     * in orange instead of green.
     */
    private static final long USBChargelimit = 0;
    /**
     * The same threshold for the AC stage: a peak above 1000 ends the read early, and one at or
     * below it is shown in orange.
     */
    private static final long ACChargelimit = 1000;
    /**
     * Read window of 95 s with one sample each second, so about 95 samples when nothing ends the
     * read early.
     */
    private static final int CURRENTTIME = 95000;
    private static final int CURRENTINTERVAL = 1000;
    private final CommonHelperClass chc = new CommonHelperClass();
    private final BatteryInfo batteryInfo = new BatteryInfo();
    /**
     * Stage flags for mode 0, set strictly in order 1, 2, 3 and never cleared while this fragment
     * instance lives.
     */
    private boolean pass1, pass2, pass3;
    /**
     * Boxed, so both stay null until onViewCreated and onResume assign them.
     */
    private Boolean mQuickTest, mpolling;
    private Thread pollThread;
    private int Mode;
    /**
     * Peak current of the read in progress; startcurrentread seeds it with -999 so the first
     * sample always replaces it.
     */
    private long mMaxcurrent;
    private boolean mReadcomplete;
    private boolean mIsrunning;
    /**
     * Chooses which limit onTick compares against: false for USB and wireless, true for AC.
     */
    private boolean mIsACread;
    private String mMaxUSB, mMaxAC;
    /**
     * Samples the battery each second, keeps the highest value and stops as soon as that peak
     * passes the limit. Example for USB (limit 0): a first tick reading 350 beats -999, becomes
     * the peak and, being above 0, completes the read at once. For AC (limit 1000): 800 becomes
     * the peak but the read goes on until a sample such as 1200 arrives.
     */
    private final CountDownTimer readaveragecurrent = new CountDownTimer(CURRENTTIME, CURRENTINTERVAL) {
        @Override
        public void onTick(long millisUntilFinished) {
            long limit;
            limit = USBChargelimit;
            if (mIsACread) {
                limit = ACChargelimit;
            }
            // Set on every tick so a RefreshUSBstate running between ticks neither refreshes the
            // battery itself nor starts a second read.
            mIsrunning = true;
            batteryInfo.Refresh(getActivity());
            long batterycurrent = batteryInfo.BatteryCurrent;
            if (batterycurrent > mMaxcurrent) {
                mMaxcurrent = batterycurrent;
                // The limit is only tested when the sample is a new peak, so a read ends on the
                // first sample that is both the highest so far and above the limit.
                if (batterycurrent > limit) {
                    readaveragecurrent.cancel();
                    mReadcomplete = true;
                    mIsrunning = false;
                }
            }
        }

        @Override
        public void onFinish() {
            // The window ran out without passing the limit; the peak so far stands as the result,
            // for example -200 while the battery is discharging, which is then shown in orange.
            mReadcomplete = true;
            mIsrunning = false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // getArguments() must not be null here or this throws; a missing key gives mode 0, the USB
        // test.
        Mode = getArguments().getInt("Mode", 0);
        return inflater.inflate(R.layout.fragment_usbcharge,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Mode 1 hides the USB panel in the activity's layout and shows the wireless panel and its
        // instructions in its place.
        if (Mode == 1) {
            RelativeLayout rl_usbfragment = getActivity().findViewById(R.id.rl_usbtests);
            rl_usbfragment.setVisibility(View.INVISIBLE);
            RelativeLayout rl_wireless = getActivity().findViewById(R.id.rl_wirelesschargetests);
            rl_wireless.setVisibility(View.VISIBLE);
            chc.UpdateTextView(view, R.id.tv_ChargerInstructions, getString(R.string.tvs_wirelesschargeinstructions), true);
        }
        mQuickTest = false;
        Button quicktest = view.findViewById(R.id.btn_quicktest);
        quicktest.setOnClickListener(this);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stops a poll thread left from an earlier resume before a new one is made, so only one
        // thread posts refreshes.
        if (pollThread != null) {
            pollThread.interrupt();
            pollThread = null;
        }
        pollThread = new Thread() {
            @Override
            public void run() {
                // polls until mpolling is cleared in onPause
                while (mpolling) {
                    UpdateUI();
                    try {
                        sleep(pollingdelay, 0);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Interrupted by the next onResume: that thread takes over.
                        return;
                    }
                }
            }
        };
        // Set before start: the loop unboxes mpolling, and a null value before the first resume
        // would throw.
        mpolling = true;
        pollThread.start();
        chc.testinprogress(getActivity());
    }

    @Override
    public void onPause() {
        // The poll thread stops at its next check, up to two seconds later. Cancelling the timer
        // and clearing mIsrunning drop a read in progress; after the next resume, a stage that is
        // still open starts a fresh read.
        mpolling = false;
        mIsrunning = false;
        readaveragecurrent.cancel();
        super.onPause();
    }

    private void UpdateUI() {
        // The poll thread calls this, and the views may only be touched on the UI thread, so the
        // refresh is posted there.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RefreshUSBstate();
            }
        });
    }

    private void RefreshUSBstate() {
        // During a read onTick refreshes batteryInfo every second, so this refresh is skipped to
        // leave the timer's samples alone.
        if (!mIsrunning) {
            batteryInfo.Refresh(getActivity());
        }
        if (Mode == 0) {
            chc.UpdateTextView(getView(), R.id.tv_CurrentState, batteryInfo.ChargePlugstr, true);
            chc.UpdateTextView(getView(), R.id.tv_CurrentCurrent, batteryInfo.BatteryCurrent.toString(), true);
            // USB Host mode
            if (!pass1) {
                // stage 1
                if (batteryInfo.ChargePlugstr.contains(BatteryInfo.USB_Power)) {
                    // evaluate output
                    if (mReadcomplete || mQuickTest) {
                        // Stage 1 result: with a quick test the text is a plain pass in green;
                        // otherwise the peak is shown, orange when it is at or below 0 and green
                        // above.
                        mMaxUSB = String.valueOf(mMaxcurrent);
                        chc.UpdateTextView(getView(), R.id.tv_state_USBHost,
                                mQuickTest ? getString(R.string.tvs_pass) : getString(R.string.tvs_USBPass_status,
                                        getString(R.string.tvs_pass), mMaxcurrent),
                                true, ContextCompat.getColor(getActivity(), ((mMaxcurrent <= USBChargelimit) && !mQuickTest) ? R.color.Orange : R.color.LimeGreen));

                        chc.UpdateTextView(getView(), R.id.tv_state_USBAC, getString(R.string.tvs_Waiting), true, ContextCompat.getColor(getActivity(), R.color.Yellow));
                        chc.UpdateTextView(getView(), R.id.tv_USBInstructions, getString(R.string.tvs_USBHostInstruction2), true);
                        // Clearing the read state here lets stage 2 start its own read on the next
                        // poll with AC power.
                        pass1 = true;
                        mReadcomplete = false;
                        mIsrunning = false;
                        mMaxcurrent = 0;
                    } else if (!mIsrunning) {
                        // read current
                        chc.UpdateButtontxt(getView(), R.id.btn_quicktest, "", false);
                        // The quick test button is disabled once a real read starts, so the stage
                        // cannot be switched to a quick pass mid-read.
                        chc.DisableButton(getView(), R.id.btn_quicktest);
                        startcurrentread(false);
                        chc.UpdateTextView(getView(), R.id.tv_state_USBHost, getString(R.string.tvs_Measuring), true, ContextCompat.getColor(getActivity(), R.color.Yellow));
                    }
                } else {
                    // stay in stage 1
                    if (mIsrunning) {
                        // half way through storing a valid value. Start again
                        chc.UpdateTextView(getView(), R.id.tv_state_USBHost, getString(R.string.tvs_Waiting), true, ContextCompat.getColor(getActivity(), R.color.Yellow));
                        // The USB plug was removed mid-read: the partial peak is thrown away and
                        // the read starts from scratch once USB power returns.
                        readaveragecurrent.cancel();
                        mReadcomplete = false;
                        mIsrunning = false;
                        mMaxcurrent = 0;
                    }
                }
            } else if (!pass2) {
                // stage 2
                if (batteryInfo.ChargePlugstr.contains(BatteryInfo.AC_Power)) {
                    // Stage 2 mirrors stage 1 with AC power and the 1000 limit, e.g. a peak of 900
                    // is shown in orange and 1500 in green.
                    if (mReadcomplete || mQuickTest) {
                        mMaxAC = String.valueOf(mMaxcurrent);
                        chc.UpdateTextView(getView(), R.id.tv_state_USBAC,
                                mQuickTest ? getString(R.string.tvs_pass) : getString(R.string.tvs_USBPass_status,
                                        getString(R.string.tvs_pass), mMaxcurrent),
                                true, ContextCompat.getColor(getActivity(), ((mMaxcurrent <= ACChargelimit) && !mQuickTest) ? R.color.Orange : R.color.LimeGreen));
                        chc.UpdateTextView(getView(), R.id.tv_state_USB_Disc, getString(R.string.tvs_Waiting), true, ContextCompat.getColor(getActivity(), R.color.Yellow));
                        chc.UpdateTextView(getView(), R.id.tv_USBInstructions, getString(R.string.tvs_USBHostInstruction3), true);
                        pass2 = true;
                    } else if (!mIsrunning) {
                        // read current
                        startcurrentread(true);
                        chc.UpdateTextView(getView(), R.id.tv_state_USBAC, getString(R.string.tvs_Measuring), true, ContextCompat.getColor(getActivity(), R.color.Yellow));
                    }
                } else {
                    if (mIsrunning) {
                        // half way through storing a valid value. Start again
                        chc.UpdateTextView(getView(), R.id.tv_state_USBAC, getString(R.string.tvs_Waiting), true, ContextCompat.getColor(getActivity(), R.color.Yellow));
                        // AC power went away mid-read, so the partial peak is dropped as in stage
                        // 1.
                        readaveragecurrent.cancel();
                        mReadcomplete = false;
                        mIsrunning = false;
                        mMaxcurrent = 0;
                    }
                }
            } else if (!pass3) { //stage 3
                //invite user to remove
                if (batteryInfo.ChargePlugstr.contains(BatteryInfo.Disconnected)) {
                    // Stage 3 passes as soon as the plug state reads disconnected; no current is
                    // measured.
                    chc.UpdateTextView(getView(), R.id.tv_state_USB_Disc, getString(R.string.tvs_pass), true, ContextCompat.getColor(getActivity(), R.color.LimeGreen));
                    chc.UpdateTextView(getView(), R.id.tv_USBInstructions, getString(R.string.tvs_passfailconfirmationcomment), true);
                    pass3 = true;
                    // A quick test stores no peaks in mMaxUSB or mMaxAC, so the pass button is
                    // enabled without current values.
                    if (mQuickTest) {
                        chc.enableFragmentPassbutton(getActivity());
                    } else {
                        chc.enableFragmentPassbutton(getActivity(), mMaxUSB, mMaxAC);
                    }
                }
            }
        } else if (Mode == 1) {
            // wireless mode
            chc.UpdateTextView(getView(), R.id.tv_chargerteststatus, getString(R.string.tvs_USBPass_status,
                    batteryInfo.ChargePlugstr, batteryInfo.BatteryCurrent), true);
            // Mode 1 has no stage flags: while a wireless source stays attached and mReadcomplete
            // stays set, each poll re-shows the status and enables the pass button again.
            if (batteryInfo.ChargePlugstr.contains(BatteryInfo.Wireless_Source)) {
                if (mReadcomplete) {
                    mMaxUSB = String.valueOf(mMaxcurrent);
                    chc.UpdateTextView(getView(), R.id.tv_chargerteststatus, getString(R.string.tvs_USBPass_status,
                            batteryInfo.ChargePlugstr, batteryInfo.BatteryCurrent), true,
                            ContextCompat.getColor(getActivity(), (mMaxcurrent > USBChargelimit) ? R.color.LimeGreen : R.color.Orange));
                    chc.enableFragmentPassbutton(getActivity(), mMaxUSB);
                } else if (!mIsrunning) {
                    startcurrentread(false);
                    chc.UpdateTextView(getView(), R.id.tv_chargerteststatus, getString(R.string.tvs_Measuring), true, ContextCompat.getColor(getActivity(), R.color.Yellow));
                }
            }
        }
    }

    private void startcurrentread(boolean ACCurrent) {
        // mIsrunning is set before the timer starts so the poll that called this does not start a
        // second read.
        mIsrunning = true;
        mReadcomplete = false;
        mIsACread = ACCurrent;
        // Any real sample is higher than -999, so the first tick always records a peak.
        mMaxcurrent = -999;
        readaveragecurrent.start(); // start current measurement
    }

    public void onClick(View v) {
        // Marks the run as a quick test: the open USB and AC stages then pass on the plug state
        // alone, without a current read.
        mQuickTest = true;
        chc.UpdateButtontxt(v, R.id.btn_quicktest, getString(R.string.btns_USBQuick_on), true);
        chc.DisableButton(v, R.id.btn_quicktest);
    }
}
