package com.garrobex.bbve;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * Mode 0 checks Wi-Fi. If already connected it passes at once. Otherwise it waits for a
 * scan-results broadcast while a timer cycles the radio.
 */
public class RadioRFFragment extends Fragment {

    //Interactor
    private final CommonHelperClass chc = new CommonHelperClass();
    private final Networkinfo networkinfo = new Networkinfo();

    private WifiManager mwifi;
    private WifiInfo minfo;
    private WifiIntentReceiver myreceiver;
    /**
     * Written together with msize in the receiver; PopulateList loops up to msize, not
     * results.size().
     */
    private List<ScanResult> results;

    private int Mode;

    private int msize;

    /**
     * Set once PopulateList has run. It stops later scan broadcasts from adding a second child to
     * the ScrollView, which accepts only one direct child.
     */
    private Boolean mPopulateList = false;
    /**
     * Once true, onResume no longer restarts the retry timer.
     */
    private Boolean mScanSuccess = false;
    /**
     * Allows only one off-toggle of the radio; later ticks only turn it on.
     */
    private Boolean mRetried = false;
    private PowerManager mpm;

    private PowerManager.WakeLock wl;

    //This controls the duration of the CountDownTimer to poke the Wifi
    private static final int mCDTlength = 30000; //in milliSeconds.
    private static final int IMAGESIZE_SQ = 100; //size of the wifi bit maps



    public RadioRFFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Mode = getArguments().getInt(getString(R.string.intent_mode), 0);
        return inflater.inflate(R.layout.fragment_radio_rf, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Stays false unless Wi-Fi was already enabled and connected, in which case no scan is
        // awaited.
        Boolean isconnected = false;

        switch (Mode) {

            case 0:
                // For testing wireless Networking devices.

                mwifi = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
                // The wake lock is held until onDestroy, so the check can continue while the radio
                // is cycled.
                mpm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);

                //Engage Wake lock for the duration
                engagewakelock();

                //check stuff out to see if we can get a quick win on The WIFI
                if (!mwifi.isWifiEnabled()) {
                    // wifi is disabled - turn it on.
                    chc.showToast(getActivity(), (getString(R.string.toast_enablewifi)), false);
                    // Enabling Wi-Fi here lets a scan broadcast arrive without waiting for the
                    // timer.
                    Turnwifion(true);
                } else {

                    // Enabled but not connected: the radio is switched off, with a one-second
                    // pause on this thread. It is left for the timer to switch it back on.
                    if (iswificonnected()) {
                        // wifi is enabled & connected.
                        isconnected = true;
                    } else {
                        //wifi is enabled but not connected - turn the wifi off
                        Turnwifion(false);

                        //sleep for 1 second
                        try {
                            // sleep to allow Wifi radio to turn off
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Turnwifion(false);
                    }
                }
                // Without a connection the result depends on a later scan broadcast or the timer,
                // so progress is shown meanwhile.
                if (!isconnected) {
                    //the result box should contain the progress button
                    chc.testinprogress(getActivity());
                    chc.UpdateTextView(view, R.id.tv_RF_functional,  getString(R.string.tvs_wifiscaninprogress), true);
                }
                break;

            default:

                break;
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        //Register a receiver...

        Registerreceiver();

        // The timer only restarts on resume while no result has been shown.
        if (!mScanSuccess) {
            myCDT.start();
        }

        super.onResume();
    }

    /**
     * A new receiver is registered on every resume, so each pause must unregister the current one.
     * The null check covers a pause before any registration.
     */
    @Override
    public void onPause() {

        //Unregister the receiver
        if (myreceiver != null)
            getActivity().unregisterReceiver(myreceiver);

        //reset the timer
        myCDT.cancel();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // wl is null once released, so the lock is released at most once.
        if (wl != null){releasewakelock();}
    }


    private Boolean iswificonnected() {
        // Checks to see if the wifi is connected & functioning.
        minfo = mwifi.getConnectionInfo();
        // A link speed of zero or below counts as not connected.
        if (minfo != null && minfo.getLinkSpeed() > 0) {
            //This wifi is connected & hot.
            //PopulateList the list of SSIDs and signal strengths of observable WIFI stations.
            chc.UpdateTextView(getView(), R.id.tv_RF_functional, (getString(R.string.tvs_wifiscanunnecesary)),true, ContextCompat.getColor(getActivity(), R.color.LimeGreen));
            PopulateList();
            chc.enableFragmentPassbutton(getActivity());
            HideProgress(); //already talking to the radio...

            mScanSuccess = true;
            return true;
        } else
            return false;
    }


    //************* SUPPORTING SUBROUTINES ******************

    private void HideProgress() {
        //Hides the progress relative layout.

        RelativeLayout mrl_progress = (RelativeLayout) getActivity().findViewById(R.id.rl_progress);

        mrl_progress.setVisibility(View.INVISIBLE); //turn off the progress button
    }

    /**
     * true enables the radio only if it is currently off; false always disables it.
     */
    private void Turnwifion(Boolean on) {
        //Manipulates the setting of the Wireless devices - turning them on or off.
        if (!mwifi.isWifiEnabled() & on) {
            mwifi.setWifiEnabled(true);
        } else if (!on) {//wants to turn off
            mwifi.setWifiEnabled(false);
        }
    }

    private void Registerreceiver() {
        // A fresh receiver each time; the field always holds the one onPause must unregister.
        myreceiver = new WifiIntentReceiver();
        //Register a receiver to PopulateList Wifi Networks and associated SSIDs and RSSI values, e.g .dBm (dB Milliwatt)
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        getActivity().registerReceiver(myreceiver, filter);
    }

    private void PopulateList() {

        //Connect to the view holding the Scroll View
        final ScrollView scrollView = (ScrollView) getActivity().findViewById(R.id.sv_wifiresults);

        //Build a Linear layout Container
        final LinearLayout MainlinLayout = new LinearLayout(getActivity());

        MainlinLayout.setOrientation(LinearLayout.VERTICAL);

        //add the containing layout to the scroll view.
        final LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        // This adds the ScrollView's only allowed child, so PopulateList must run at most once per
        // view.
        scrollView.addView(MainlinLayout, linLayoutParam);


        //There may or may not be a results array list in the actual wifi object
        // add a view for each element in the scan results, to the linear layout


        if (results != null) {

            // Rows with a blank SSID are skipped, so the list can be shorter than msize.
            for (int i = 0; i < msize; i++) {

                if (!results.get(i).SSID.isEmpty()) {

                    //with this entry allocate the space for its entry in the stack
                    final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, IMAGESIZE_SQ);
                    LinearLayout linearLayout = new LinearLayout(getActivity());
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                    MainlinLayout.addView(linearLayout, rowParams);
                    Populatesublayout(linearLayout, results.get(i).level, results.get(i).SSID, results.get(i).frequency);
                }
            }
        } else {
            //with this entry allocate the space for its entry in the stack
            final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, IMAGESIZE_SQ);
            // With no scan results yet, the single row comes from the current connection info.
            // minfo was set by iswificonnected on this path.
            LinearLayout linearLayout = new LinearLayout(getActivity());
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);

            MainlinLayout.addView(linearLayout,rowParams);
            Populatesublayout(linearLayout, minfo.getRssi(), minfo.getSSID(), minfo.getFrequency());
        }
        mPopulateList = true;
    }

    private void Populatesublayout(LinearLayout linearLayout, int level, String SSID, int frequency) {

        final LinearLayout.LayoutParams imageparams = new LinearLayout.LayoutParams(IMAGESIZE_SQ, IMAGESIZE_SQ);
        // End margin equals the 100 px icon width; the start margin is 10 px.
        imageparams.setMarginEnd(IMAGESIZE_SQ);
        imageparams.setMarginStart(10);

        linearLayout.setBackgroundResource(R.drawable.back_nopadding);

        ImageView imageView = new ImageView(getActivity());
        linearLayout.addView(imageView, imageparams);

        imageView.setImageResource(networkinfo.selectwifiicon(level));

        final LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        linearLayout.setGravity(4);

        linearLayout.setPadding(10, 0, 0, 0);
        TextView textView = new TextView(getActivity());

        linearLayout.addView(textView, linLayoutParam);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

        // Frequency is in MHz, both from ScanResult and from WifiInfo.
        textView.setText(Html.fromHtml((getString(R.string.html_wifiscan, SSID, frequency))));
    }

    private void releasewakelock() {
        //Release the wakelock
        wl.release();
        wl = null;
        // Also clears the keep-screen-on flag set in engagewakelock.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The partial wake lock keeps the CPU running; the window flag keeps the display on.
     */
    private void engagewakelock() {
        //Get the wakelock
        wl = mpm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
        wl.acquire();
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private class WifiIntentReceiver extends BroadcastReceiver {
        public void onReceive(Context c, Intent intent) {

            // Get the results
            results = mwifi.getScanResults();
            // An empty list is ignored, leaving the timer to retry.
            msize = results.size();
            // & evaluates both sides, but the result is the same as &&: only the first non-empty
            // scan populates the list.
            if ((msize > 0) & (!mPopulateList)) { //we have a list!
                PopulateList();
                mScanSuccess = true;
                chc.UpdateTextView(getView(), R.id.tv_RF_functional, getString(R.string.tvs_wifiscansuccess),true, ContextCompat.getColor(getActivity(), R.color.LimeGreen));
                chc.enableFragmentPassbutton(getActivity());
                HideProgress();
                myCDT.cancel();
                // The timer may have switched the radio off, so the test always ends with Wi-Fi on
                // after a successful scan.
                Turnwifion(true);
            }
        }
    }


    /**
     * 30000 ms with 10000 ms ticks: onTick fires at about 30000, 20000 and 10000 ms left.
     */
    private final CountDownTimer myCDT = new CountDownTimer(mCDTlength, 10000) {

        public void onTick(long millisUntilFinished) {

            // Skips the immediate first tick. Example: 29990 > 29000 is skipped, while 20000 ≤
            // 29000 acts.
            if (millisUntilFinished <= mCDTlength - 1000) {
                //This is no longer the 1st tick as we have allowed a second to lapse.

                Boolean wstate = mwifi.isWifiEnabled();
                // The first qualifying tick with the radio on switches it off; every later tick
                // switches it on.
                if (!mRetried & wstate) {//wifi is on and we have not retried before
                    Turnwifion(false); // turn it off
                    mRetried = true;
                } else {
                    Turnwifion(true);
                }


            }
        }

        public void onFinish() {

            // Whatever the ticks did, the radio is left on when the timer ends.
            Turnwifion(true); //turn the wifi on
            myCDT.cancel();
        }

    };

}
