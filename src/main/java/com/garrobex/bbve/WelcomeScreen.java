/*
 * Shows a home screen that summarises battery, wireless, network, NFC, location and storage state,
 * and leads to the test selector or to system settings pages. A background thread started in
 * onResume posts UpdateUI to the UI thread every five seconds. Battery and network are refreshed
 * on each poll, but storage only on the first poll after a resume or when the screen is touched,
 * tracked through mFirstStorageupdatedone. Holding the battery area for 13 s opens the battery
 * conditioner, and each info panel opens its matching settings page.
 */
package com.garrobex.bbve;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Objects;

public class WelcomeScreen extends Activity {
    /**
     * Milliseconds the poll thread sleeps between refreshes.
     */
    private static final int pollingdelay = 5000;
    private final BatteryInfo batteryInfo = new BatteryInfo();
    private final Networkinfo networkinfo = new Networkinfo();
    private final Storageinfo storageinfo = new Storageinfo();
    private final CommonHelperClass chc = new CommonHelperClass();
    private View mview;
    private Boolean mpolling;
    /**
     * False until storage has been shown since the last resume; the poll thread passes its
     * negation to UpdateUI, so storage is read once per resume.
     */
    private Boolean mFirstStorageupdatedone;
    private Thread pollThread;
    /**
     * Any touch on the screen forces a full refresh, storage included; returning false lets the
     * touch go on to other handlers.
     */
    private final View.OnTouchListener mTouchlistener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            UpdateUI(true);
            return false;
        }
    };
    private final Handler handler = new Handler();
    private final Runnable mLongPressed = new Runnable() {
        public void run() {
            LaunchBatteryConditioner();
        }
    };

    /**
     * Starts a 13 s timer on finger down; a move, lift or cancel before it fires removes it, so
     * only a still, unbroken hold reaches LaunchBatteryConditioner.
     */
    private final View.OnTouchListener mTouchlistenerBatt = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // start time for long press
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                handler.postDelayed(mLongPressed, 13000);
            }
            // stop handler.
            // A cancel comes when the screen loses the touch, e.g. when the tester leaves it.
            if ((event.getAction() == MotionEvent.ACTION_MOVE) || (event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                handler.removeCallbacks(mLongPressed);
            }
            return false;
        }
    };

    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            launchtests();
        }
    };

    /**
     * Sets up the layout, the touch and click handlers and the fixed OS and app version lines; the
     * live values come later from the poll thread.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_screen);
        mview = findViewById(R.id.fl_welcome);
        // DTEK50 devices get their own background image.
        if (TestSuites.IsDtek50()) {
            mview.setBackgroundResource(R.drawable.welcome_screen_dtek50);
        }
        findViewById(R.id.btn_homescreen).setOnClickListener(mClickListener);
        mview.setOnTouchListener(mTouchlistener);
        FrameLayout batterytouch = findViewById(R.id.fl_batterytouch);
        batterytouch.setOnTouchListener(mTouchlistenerBatt);

        RegisterClickListenerRL(R.id.rl_osinfotouch);
        RegisterClickListenerRL(R.id.rl_battinfotouch);
        RegisterClickListenerRL(R.id.rl_wifiinfotouch);
        RegisterClickListenerRL(R.id.rl_bluetoothinfotouch);
        RegisterClickListenerRL(R.id.rl_networkinfotouch);
        RegisterClickListenerRL(R.id.rl_nfcinfotouch);
        RegisterClickListenerRL(R.id.rl_locationinfotouch);
        RegisterClickListenerRL(R.id.rl_internalstoragetouch);
        RegisterClickListenerRL(R.id.rl_sdcardtouch);
        mFirstStorageupdatedone = false;
        chc.UpdateTextView(mview, R.id.tv_welcomeOS,
                getString(R.string.tvs_welcome_os, CommonHelperClass.getDeviceName(true), Build.VERSION.RELEASE, Build.VERSION.INCREMENTAL), true);
        chc.UpdateTextView(mview, R.id.tv_welcomeversion,
                getString(R.string.tvs_welcome_version, getString(R.string.app_name), chc.getappversion()), true);
    }

    protected void onResume() {
        super.onResume();
        // Reset on each resume so the first poll after it reads storage again.
        mFirstStorageupdatedone = false;
        // Stops a poll thread left from an earlier resume so only one posts refreshes.
        if (pollThread != null) {
            pollThread.interrupt();
            pollThread = null;
        }
        pollThread = new Thread() {
            @Override
            public void run() {
                // polls until mpolling is cleared in onPause
                while (mpolling) {
                    // Storage is refreshed only while it has not yet been shown since this resume;
                    // the other panels are refreshed every 5 s.
                    UpdateUI(!mFirstStorageupdatedone);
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
        // Set before start because the loop unboxes mpolling, which is null before the first
        // resume.
        mpolling = true;
        pollThread.start();
    }

    protected void onPause() {
        // The poll thread ends at its next check, up to five seconds later; nothing interrupts it
        // here.
        mpolling = false;
        super.onPause();
    }

    private void UpdateUI(Boolean UpdateStorage) {
        // The poll thread and the touch listener both call this, so the refresh is posted to the
        // UI thread, where views may be changed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RefreshBatteryStatus();
                RefreshNetworkStatus();
                if (UpdateStorage) {
                    RefreshStorageStats();
                }
            }
        });
    }

    private void launchtests() {
        Intent intent = new Intent(this, TestSelectorActivity.class);
        startActivity(intent);
    }

    private void LaunchBatteryConditioner() {
        Intent intent = new Intent(this, BatteryConditioner.class);
        startActivity(intent);
    }

    /**
     * Every panel gets the same listener, which picks its action by the tapped view's id.
     */
    private void RegisterClickListenerRL(int id) {
        RelativeLayout rl = findViewById(id);
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int viewid = v.getId();

                switch (viewid) {
                    case R.id.rl_osinfotouch:
                        Intent intent = new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS);
                        startActivity(intent);
                        break;
                    case R.id.rl_battinfotouch:
                        RefreshBatteryStatus();
                        Intent powerUsageIntent = new Intent("android.intent.action.POWER_USAGE_SUMMARY");
                        // A settings page is started only if some activity resolves it, because
                        // starting an intent with no handler throws ActivityNotFoundException.
                        ResolveInfo resolveInfo = getPackageManager().resolveActivity(powerUsageIntent, 0);
                        if (resolveInfo != null) {
                            startActivity(powerUsageIntent);
                        }
                        break;
                    case R.id.rl_wifiinfotouch:
                        Intent intentwifi = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intentwifi);
                        break;
                    case R.id.rl_bluetoothinfotouch:
                        Intent intentBT = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                        startActivity(intentBT);
                        break;
                    case R.id.rl_networkinfotouch:
                        Intent intentnetwork = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        startActivity(intentnetwork);
                        break;
                    case R.id.rl_nfcinfotouch:
                        Intent NFCIntent = new Intent(Settings.ACTION_NFC_SETTINGS);
                        // A device without NFC may have no such page, like the power usage one.
                        if (getPackageManager().resolveActivity(NFCIntent, 0) != null) {
                            startActivity(NFCIntent);
                        }
                        break;
                    case R.id.rl_locationinfotouch:
                        Intent intentlocation = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intentlocation);
                        break;
                    case R.id.rl_internalstoragetouch:
                    // Both storage panels open the same internal storage settings page.
                    case R.id.rl_sdcardtouch:
                        Intent intentstorage = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                        startActivity(intentstorage);
                        break;
                }
                // The toast is shown after every tap, even when no settings page could be opened.
                showtoast(getString(R.string.toast_usebackbutton), false);
            }
        });
    }

    private void showtoast(String msg, Boolean longmessage) {
        chc.showToast(this, msg, longmessage);
    }

    private void RefreshBatteryStatus() {
        batteryInfo.Refresh(this);
        String batterychargesource = batteryInfo.ChargePlugstr;
        // A disconnected charger shows as an empty source instead of a word.
        if (Objects.equals(batterychargesource, BatteryInfo.Disconnected)) {
            batterychargesource = "";
        }
        Updatebatteryicon(batteryInfo.BatteryPercentageint);
        chc.UpdateTextView(mview, R.id.tv_welcomebatteryinfo, Html.fromHtml(
                getString(R.string.html_welcome_batteryhealth, batteryInfo.BatteryPercentage, batteryInfo.ChargeState, batterychargesource,
                        getString(R.string.tvs_welcome_batteryhealth), batteryInfo.BatteryHealth,
                        getString(R.string.tvs_welcome_batterycurrent), batteryInfo.BatteryCurrent)), true);
    }

    /**
     * Scales the fill image to the battery level against the mask's height, e.g. level 45 with a
     * mask 200 high gives 9000 / 100 = 90; integer division truncates, so level 33 with height 50
     * gives 16.
     */
    private void Updatebatteryicon(int level) {
        int maxheight;
        ImageView imageViewbase = findViewById(R.id.iv_batterymask);
        maxheight = imageViewbase.getLayoutParams().height;
        ImageView imageView = findViewById(R.id.iv_batterylevel);
        // The layout pass this schedules runs after the method returns on the UI thread, so it
        // picks up the height set on the next line.
        imageView.requestLayout();
        imageView.getLayoutParams().height = (level * maxheight) / 100;
    }

    private void RefreshNetworkStatus() {
        networkinfo.Refresh(this);
        chc.UpdateTextView(mview, R.id.tv_wifiinfo, Html.fromHtml(
                getString(R.string.html_welcome_basic, getString(R.string.nis_wifi), networkinfo.WIFISTATUS)), true);
        chc.UpdateTextView(mview, R.id.tv_wifissid, networkinfo.WIFISSID, true);
        selectwifiicon(networkinfo.WIFIRSSI);
        chc.UpdateTextView(mview, R.id.tv_btinfo, Html.fromHtml(
                getString(R.string.html_welcome_basic, getString(R.string.nis_bluetooth), networkinfo.BTSTATE)), true);
        chc.UpdateTextView(mview, R.id.tv_networkinfo, Html.fromHtml(
                getString(R.string.html_welcome_basic, getString(R.string.nis_network), networkinfo.NETWORKSTATUS)), true);
        chc.UpdateTextView(mview, R.id.tv_carrier, networkinfo.CARRIER, true);
        chc.UpdateTextView(mview, R.id.tv_nfcinfo, Html.fromHtml(
                getString(R.string.html_welcome_basic, getString(R.string.nis_nfc), networkinfo.NFCSTATE)), true);
        chc.UpdateTextView(mview, R.id.tv_locationinfo, Html.fromHtml(
                getString(R.string.html_welcome_basic, getString(R.string.nis_locationservices), networkinfo.LOCATIONSERVICESSTATE)), true);
    }

    private void RefreshStorageStats() {
        // Values are rounded to two decimals: 12.3456 GB becomes 1234.56, rounds to 1235 and
        // divides back to 12.35.
        chc.UpdateTextView(mview, R.id.tv_storageinfo, Html.fromHtml(getString(R.string.html_welcome_storage, getString(R.string.tvs_internalstorage),
                getString(R.string.tvs_memory_amount, Math.round(storageinfo.gigabytesAvailable(false) * 100.0) / 100.0,
                        Math.round(storageinfo.gigabytesTotal(false) * 100.0) / 100.0), getString(R.string.tvs_gbavailable))), true);
        //sdcard
        if (storageinfo.hasStorage()) {
            // An SD card is listed only when its total size is above 1 GB; anything smaller shows
            // the no-SD text.
            if (storageinfo.gigabytesTotal(true) > 1) {
                chc.UpdateTextView(mview, R.id.tv_sdcardinfo, Html.fromHtml(getString(R.string.html_welcome_storage, getString(R.string.tvs_sdstorage),
                        getString(R.string.tvs_memory_amount, Math.round(storageinfo.gigabytesAvailable(true) * 100.0) / 100.0,
                                Math.round(storageinfo.gigabytesTotal(true) * 100.0) / 100.0), getString(R.string.tvs_gbavailable))), true);
            } else {
                if (Objects.equals(batteryInfo.ChargePlugstr, BatteryInfo.USB_Power)) {
                    chc.UpdateTextView(mview, R.id.tv_sdcardinfo, getString(R.string.tvs_welcome_noSD), true);
                } else {
                    chc.UpdateTextView(mview, R.id.tv_sdcardinfo, getString(R.string.tvs_welcome_noSD), true);
                }
            }
        } else {
            chc.UpdateTextView(mview, R.id.tv_sdcardinfo, getString(R.string.tvs_welcome_noSD), true);
        }
        // Stops later polls from re-reading storage until the next resume.
        mFirstStorageupdatedone = true;
    }

    private void selectwifiicon(int sigstrength) {
        ImageView imageView = findViewById(R.id.iv_wifi);
        // The icon resource is picked by Networkinfo from the signal strength.
        imageView.setImageResource(networkinfo.selectwifiicon(sigstrength));
    }
}
