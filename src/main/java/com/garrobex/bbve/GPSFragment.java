/*
 * Runs a timed GPS satellite-signal test and lists each satellite's signal-to-noise ratio as it is
 * reported. A click on the start button registers for GPS updates and status, then starts a
 * 60-second countdown and a looping symbol animation. Each status event passes every satellite
 * with a positive SNR to UpdateList, which builds the result list on first use and then adds or
 * refreshes one row per PRN under a title row showing the count and average. When the countdown
 * ends, the listeners are removed, a fail line is added below five satellites, and the title bar
 * gets the final result. If the GPS provider is off, the same button opens location settings
 * instead.
 */
package com.garrobex.bbve;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Iterator;

public class GPSFragment extends Fragment implements LocationListener,GpsStatus.Listener,View.OnClickListener,Animation.AnimationListener {
    // list stuff
    private final CommonHelperClass chc = new CommonHelperClass();
    /**
     * Stays null until the first UpdateList call builds it inside the scroll view; onFinish also
     * treats null as "no satellites reported".
     */
    private LinearLayout MainlinearLayout;
    /**
     * Gates the animation loop: onAnimationEnd restarts the animation only while this is true, and
     * onFinish clears it to stop the loop.
     */
    private Boolean mAnimating = false;
    // GPS positions
    private LocationManager lm;
    /**
     * Minimum time and distance between location updates, passed to requestLocationUpdates; the
     * test itself relies on status events, not location fixes.
     */
    private static final int GPSMinTime = 3000; // ms;
    private static final int GPSMinDistance = 10; // meters;

    /**
     * With a 60000 ms run and 1000 ms ticks, the status text refreshes about 60 times before
     * onFinish.
     */
    private static final int TestTimeoutTime = 60000; // how long the scan runs after the test is started
    private static final int TestTimeoutTick = 1000; // how often the timer updates ...

    /**
     * Colour thresholds used by choosecolor: below 20 is red, 20 up to but not including 30 is
     * orange, 30 and above is lime green; e.g. an SNR of 25 shows orange.
     */
    private static final float SatellitefailSNR = 20;
    private static final float SatellitepassSNR = 30;
    /**
     * Chooses what the start button does: true starts the test, false opens location settings. It
     * is rechecked in onStart and cleared by onProviderDisabled.
     */
    private Boolean mlocationserviceson = true;
    // satellite stuff
    private int mSatellitecount = 0;
    /**
     * ispass needs at least this many distinct satellites; 4 fails and 5 passes.
     */
    private static final int Satellitepasscount = 5;

    /**
     * Set when listeners are registered and on every list update; onTick shows the seconds elapsed
     * since then.
     */
    private long mlastupdatetime ;
    /**
     * Created with the fragment, started by onClick and cancelled in onDestroy.
     */
    private final CountDownTimer TestTimeout = new CountDownTimer(TestTimeoutTime, TestTimeoutTick) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, e.g. 4900 ms since the last update shows as 4 seconds.
            long timesincelast = (System.currentTimeMillis() - mlastupdatetime) / 1000;
            chc.UpdateTextView(getView(),R.id.tv_gps_status,getString(R.string.tvs_gpssatellite,timesincelast),true);
        }

        @Override
        public void onFinish() {
            chc.UpdateTextView(getView(),R.id.tv_gps_status,getString(R.string.tvs_gpsstop),true);
            mAnimating = false;
            removelisteners();
            // With no list yet, UpdateList first builds the container and title bar and then adds
            // the fail row, so the fail line always has a place to go.
            if (MainlinearLayout == null || !ispass(mSatellitecount)) {
                // nothing found or too few satellites: add a fail line to the results
                UpdateList(0, 0, true);
            }
            GPSTitleBar gpsTitleBar = (GPSTitleBar) getView().findViewWithTag(R.id.Satellitecount);
            if (gpsTitleBar != null) {
                gpsTitleBar.scancomplete(mSatellitecount,gettotalaverageSNR());
            }
        }
    };

    public GPSFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View myinflaterview = inflater.inflate(R.layout.fragment_gps, container, false);
        return myinflaterview;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Button bt = (Button) view.findViewById(R.id.btn_gpsstart);
        bt.setOnClickListener(this);
        chc.UpdateTextView(view, R.id.tv_GPSInstructions, getString(R.string.tvs_gpsinstructions), true);
        // want to know if location services are enabled on the phone
        lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider off, the instructions and button label change so that the first
        // click leads to settings.
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mlocationserviceson = false;
            chc.UpdateTextView(view,R.id.tv_GPSInstructions,getString(R.string.tvs_gpsnotenabled),true);
            chc.UpdateButtontxt(view,R.id.btn_gpsstart,getString(R.string.btns_GPSenable),true);
        }
        super.onViewCreated(view,savedInstanceState);
    }

    @Override
    public void onStart() {
        // if the user goes to settings and then back we need to check again whether enabled
        mlocationserviceson = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (mlocationserviceson) {
            chc.UpdateTextView(getView(), R.id.tv_GPSInstructions, getString(R.string.tvs_gpsinstructions), true);
            chc.UpdateButtontxt(getView(), R.id.btn_gpsstart, getString(R.string.btns_Starttest), true);
        }
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // lm is null if onViewCreated never ran, and removelisteners would dereference it.
        if (lm != null) {
            removelisteners();
        }
        // Cancelling stops pending ticks and onFinish from updating views after the fragment is
        // destroyed.
        TestTimeout.cancel();
        super.onDestroy();
    }
    /**
     * Registers this fragment as both location and GPS-status listener, but only when fine
     * location permission is granted; otherwise nothing is registered here and the countdown still
     * runs.
     */
    private void refreshgpsinfo() {
        // need to check permissions first
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPSMinTime, GPSMinDistance, this);
                lm.addGpsStatusListener(this);
                chc.testinprogress(getActivity());
                mlastupdatetime = System.currentTimeMillis(); // for timeout
        }
    }
    @Override
    public void onLocationChanged(Location location) {
        // Called when a new location is found by the GPS provider.
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // do nothing here
    }

    @Override
    public void onProviderEnabled(String provider) {
        // do nothing here
    }

    @Override
    public void onProviderDisabled(String provider) {
        // The next button click will open location settings instead of starting a test.
        mlocationserviceson = false; // for the button
    }

    @Override
    public void onGpsStatusChanged(int event) {
        // iterate over the satellites currently reported
        GpsStatus gpsStatus = lm.getGpsStatus(null);
        if(gpsStatus != null) {
            Iterable<GpsSatellite>satellites = gpsStatus.getSatellites();
            Iterator<GpsSatellite>sat = satellites.iterator();
            while (sat.hasNext()) {
                GpsSatellite satellite = sat.next();
                if (satellite.getSnr() > 0) {
                    UpdateList(satellite.getPrn(), satellite.getSnr(),false);
                }
            }
        }
    }

    /**
     * Adds results to the list. With fail true it appends a failure text row; otherwise it updates
     * the row tagged with Prn or creates one. Either way it first builds the container, title bar
     * and hidden progress bar if they are missing.
     */
    private void UpdateList(int Prn,float SNR,boolean fail) {
        // Resets the timer display's "seconds since last update" baseline.
        mlastupdatetime = System.currentTimeMillis(); // to get around the fact that first one doesnt actually provide
        ScrollView scrollView = (ScrollView) getActivity().findViewById(R.id.sv_gpsresults);
        LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams relLayoutParam = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (MainlinearLayout == null) {
            // want to initialise
            MainlinearLayout = new LinearLayout(getActivity());
            MainlinearLayout.setOrientation(LinearLayout.VERTICAL);
            // The scroll view gets this single vertical container once; later rows are added to
            // the container, not the scroll view.
            scrollView.addView(MainlinearLayout, linLayoutParam);
            // add another one to try a title line
            LinearLayout linearLayout = Createcommonlayout();
            GPSTitleBar gpsTitleBar = new GPSTitleBar(getActivity());
            linearLayout.addView(gpsTitleBar,relLayoutParam);
            gpsTitleBar.setTag(R.id.Satellitecount);
            gpsTitleBar.Update(0,0);
            // now we want to remove the progress bar
            ((RelativeLayout)getActivity().findViewById(R.id.rl_GPSprogress)).setVisibility(View.INVISIBLE);
        }
        if (fail) {
            TextView textViewFail = new TextView(getActivity());
            LinearLayout linearLayout = Createcommonlayout();
            linearLayout.addView(textViewFail,linLayoutParam);
            textViewFail.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            textViewFail.setPaddingRelative(10,0,0,0);
            textViewFail.setText(getString(R.string.tvs_gpsfailed));
        } else {
            // Prn is autoboxed to Integer, which matches the Integer tag set at creation.
            GPSStatusBar gpsStatusBar = (GPSStatusBar) getView().findViewWithTag(Prn);
            if (gpsStatusBar != null) {
                gpsStatusBar.Update(Prn, SNR);
            } else {
                LinearLayout linearLayout = Createcommonlayout();
                GPSStatusBar newStatusBar = new GPSStatusBar(getActivity());
                linearLayout.addView(newStatusBar, relLayoutParam);
                // want some way of identifying, gets confused with position
                newStatusBar.setTag(Prn);
                newStatusBar.Update(Prn, SNR);
                // Incremented only when a new row is created, so the count is the number of
                // distinct PRNs seen, not the number of readings.
                mSatellitecount++;
            }
            // now we want to draw over again the top bar averages etc
            GPSTitleBar gpsTitleBar = (GPSTitleBar) getView().findViewWithTag(R.id.Satellitecount);

            if (gpsTitleBar != null) {
                gpsTitleBar.Update(mSatellitecount,gettotalaverageSNR());
            }
        }
    }

    /**
     * Averages the per-satellite averages, not all raw readings. For example, rows averaging 25
     * and 32 give snrSum 57 and 57/2 = 28 by integer division; no rows gives 0.
     */
    private int gettotalaverageSNR() {
        int snrcount = 0,snrSum = 0;
        // iterate over all the ones we have: PRNs run past GPS's 1-32, since SBAS, GLONASS,
        // QZSS, BeiDou and Galileo satellites reach the 300s.
        for (int i=0;i<400;i++) {
            GPSStatusBar gpsStatusBar = (GPSStatusBar) getView().findViewWithTag(i);
            if (gpsStatusBar != null) {
                snrSum += gpsStatusBar.getaverageSNR();
                snrcount++;
            }
        }
        if (snrcount > 0) { return snrSum/snrcount; }
        return 0; // no satellites found
    }

    /**
     * Appends a new horizontal row to MainlinearLayout and returns it; MainlinearLayout must
     * already exist, which UpdateList guarantees before calling this.
     */
    private LinearLayout Createcommonlayout() {
        LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        MainlinearLayout.addView(linearLayout, linLayoutParam);
        linearLayout.setBackgroundResource(R.drawable.back_nopadding);
        linearLayout.setGravity(Gravity.AXIS_PULL_AFTER);
        return linearLayout;
    }

    @Override
    public void onClick(View v) {
        if (!mlocationserviceson) {
            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        } else {
            // show the progress indicator
            ((RelativeLayout)getActivity().findViewById(R.id.rl_GPSprogress)).setVisibility(View.VISIBLE); // this needs to stay
            refreshgpsinfo();
            TestTimeout.start();
            mAnimating = true;
            Startanimation();

            // now we want to disable the button
            chc.DisableButton(v,R.id.btn_gpsstart);
        }
    }
    private boolean ispass(int satcount) {
        return satcount >= Satellitepasscount;
    }

    /**
     * Removal runs if either fine or coarse permission is granted; with neither, the listeners
     * stay registered.
     */
    private void removelisteners() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
            lm.removeUpdates(this);
            lm.removeGpsStatusListener(this);
        }
    }

    /**
     * Loads a fresh animation each time and starts it only while mAnimating is set. Because this
     * fragment is the listener, onAnimationEnd calls back here, producing a loop that ends once
     * onFinish clears the flag.
     */
    private void Startanimation() {
        ImageView image = (ImageView) getActivity().findViewById(R.id.iv_GPSSymbol);
        Animation animation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),R.anim.slide);
        if (mAnimating) {
            animation.setAnimationListener(this);
            image.startAnimation(animation);
        }
    }
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd  (Animation animation) {
        // auto-repeat if we are running:
        Startanimation();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * An inner class so that it can use the fragment's getString, ispass and chc.
     */
    public class GPSTitleBar extends RelativeLayout {
        public GPSTitleBar(Context context) {
            super(context);
            LayoutInflater mInflater = LayoutInflater.from(context);
            mInflater.inflate(R.layout.gpstitlebar, this, true);
        }

        public void Update(int satcount,int averagesnr) {
            TextView textViewsatcount = (TextView) findViewById(R.id.tv_Satcounttitle);
            textViewsatcount.setText(getString(R.string.tvs_gpscount,satcount));
            TextView textViewave = (TextView) findViewById(R.id.tv_gpsbartitle);
            textViewave.setText(getString(R.string.tvs_gpsaverage,getString(R.string.tvs_gpssnr),averagesnr));
        }

        /**
         * Shows the final satellite count. Only on a pass (five or more) does it turn the count
         * green and hand the average SNR, as text, to the pass button.
         */
        public void scancomplete(int satcount,int averagesnr) {
            TextView textViewsatcount = (TextView) findViewById(R.id.tv_Satcounttitle);
            textViewsatcount.setText(getString(R.string.tvs_gpscount,satcount));
            if (ispass(satcount)) {
                textViewsatcount.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.LimeGreen));
                chc.enableFragmentPassbutton(getActivity(),String.valueOf(averagesnr));
            }
        }
    }

    /**
     * One row per satellite. It accumulates readings for an average, tracks the highest SNR, and
     * draws a bar for the current SNR plus a marker at the widest bar drawn so far.
     */
    public class GPSStatusBar extends RelativeLayout {
        private int measurementcount;
        /**
         * An int, so adding a float SNR truncates the running sum after each reading.
         */
        private int measurementsum;
        public float MaxSNR = 0;
        /**
         * SNR treated as full scale for the bar; readings above 80 produce bars wider than
         * maxbarwidth.
         */
        private static final int maxallowedsnr = 80;
        private int maxbarwidth;
        private final Boolean mUseAveragemode = true; // or use maxsnr

        public GPSStatusBar(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.gpsstatusbar, this, true);
        }

        public void Update (int satID,float snr) {
            measurementcount ++;
            measurementsum += snr;
            // fixed bar width in pixels
            maxbarwidth = 1000;
            TextView textView = (TextView) findViewById(R.id.tv_satID);
            textView.setText(getString(R.string.tvs_intplaceholder,satID));
            // Update bar value:
            TextView textViewBar = (TextView) findViewById(R.id.tv_snrstrength);
            textViewBar.setBackgroundColor(choosecolor(snr));
            textViewBar.requestLayout();
            // this is a percentage of currentwidth relative to the maxbarwidth
            int currentwidth = (int) (snr/maxallowedsnr * maxbarwidth);
            textViewBar.getLayoutParams().width = currentwidth;
            // set the maxSNR bar to the new value if required:
            if (snr > MaxSNR) { MaxSNR = snr; }
            TextView textViewbar2 = (TextView) findViewById(R.id.tv_snrstrengthmax);

            // want to set the marginStart parameter of this:
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)textViewbar2.getLayoutParams();
            // The marker's start margin holds the widest bar so far, so the marker only ever moves
            // right.
            int maxwidth = lp.getMarginStart();
            // need to only do on increases ...
            if (currentwidth> maxwidth) {
                lp.setMarginStart(currentwidth);
                textViewbar2.setLayoutParams(lp);
                // but, chnge the colour based on the snr, not the current width ...
                textViewbar2.setBackgroundColor(choosecolor(MaxSNR));

            }
            TextView textView1 = (TextView) findViewById(R.id.tv_maxsnr);
            // mUseAveragemode is fixed to true, so the label always shows the average, not MaxSNR.
            if (mUseAveragemode) {
                textView1.setText(getString(R.string.tvs_intplaceholder,(int)getaverageSNR()));
            } else {
                textView1.setText(getString(R.string.tvs_intplaceholder,(int)MaxSNR));
            }
            // and the current snr
            textView1 = (TextView) findViewById(R.id.tv_snr);
            textView1.setText(getString(R.string.tvs_intplaceholder,(int)snr));
            // Readings below 3 hide the current-SNR label.
            if (snr < 3) {
                textView1.setVisibility(View.INVISIBLE);
            } else {
                textView1.setVisibility(View.VISIBLE);
            }
        }

        public float getaverageSNR () {
            if (measurementcount > 0) {
                // Integer division before conversion to float, e.g. sum 57 over 2 readings returns
                // 28.0, not 28.5.
                return measurementsum/measurementcount;
            } else {
                return 0;
            }
        }
        /**
         * Maps an SNR to red, orange or lime green using the fragment's fail and pass thresholds.
         */
        private int choosecolor(float snr) {
            if (snr < SatellitefailSNR) {
                return ContextCompat.getColor(MyApp.getAppContext(),R.color.Red);
            } else if ( snr < SatellitepassSNR) {
                return ContextCompat.getColor(MyApp.getAppContext(), R.color.Orange);
            } else {
                return ContextCompat.getColor(MyApp.getAppContext(), R.color.LimeGreen);
            }
        }
    }
}
