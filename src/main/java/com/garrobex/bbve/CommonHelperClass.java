/*
 * Collects helpers for the test screens: posting text and button changes, showing one toast at a
 * time, saving a screenshot, finding and launching a companion help app, and reading display,
 * device and version details. Instances keep state between calls. UpdateTextView stores the view
 * that the posted updates search, and showToast stores the context, length and offset that the
 * handler reads later when it builds the toast. The handler is made with the no-argument
 * constructor, so an instance must be created on a thread with a Looper, normally the UI thread.
 * MyApp's application context must already exist, because the description strings are read at
 * construction.
 */
package com.garrobex.bbve;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

class CommonHelperClass {


    private Context mcontext;
    private View mview;
    private boolean mUselongtoast;
    public Drawable HelpIcon;
    public static final String HelpAppName = "BlackBerry Help";
    /**
     * Read once, when the helper is constructed.
     */
    private String GP_ShortDescription = MyApp.getAppContext().getString(R.string.gp_shortdescription);
    private String GP_longDescription = MyApp.getAppContext().getString(R.string.gp_longdescription);
    private String GP_Update = MyApp.getAppContext().getString(R.string.gp_update);

    private int mtoastoffset;
    private static final String helpapppackage = "com.garrobex.help";
    private static final String helpappmainactivity = ".MainActivity";
    private static final float ReferenceDensity = 3.5F;
    /**
     * Kept so the handler can cancel the toast still on screen before showing the next one.
     */
    private Toast mtoast;


    /**
     * Posts to the view's own queue, so the change runs on the UI thread after work already queued
     * there. mview must already be set by UpdateTextView.
     */
    private void posttvupdate(final int id, final String mytext, final boolean visible) {
        final TextView mtv = (TextView) mview.findViewById(id);
        mtv.post(new Runnable() {

            public void run() {
                mtv.setText(mytext);
                if (visible) {
                    mtv.setVisibility(View.VISIBLE);
                } else {
                    mtv.setVisibility(View.INVISIBLE);
                }
                mtv.invalidate();
            }
        });
    }

    private void posttvupdate(final int id, final Spanned mytext, final boolean visible) {
        final TextView mtv = (TextView) mview.findViewById(id);
        mtv.post(new Runnable() {

            public void run() {
                mtv.setText(mytext);
                if (visible) {
                    mtv.setVisibility(View.VISIBLE);
                } else {
                    mtv.setVisibility(View.INVISIBLE);
                }
                mtv.invalidate();
            }
        });
    }


    // Calling this method will first clear the text message field, invalidate the view
    // then display the given text in a new message.
    public void UpdateTextView(View view, int id, Spanned text, boolean visible) {
        // The clear and the new text are queued in order on the same view, so the clear can never
        // land after the new text.
        mview = view;
        posttvupdate(id, "", false);
        posttvupdate(id, text, visible);
    }

    public void UpdateTextView(View view, int id, String text, boolean visible) {
        mview = view;
        posttvupdate(id, "", false);
        posttvupdate(id, text, visible);
    }

    /**
     * Unlike the posting overloads, this changes the view at once, so it must be called on the UI
     * thread.
     */
    public void UpdateTextView(View view, int id, String text, boolean visible, int FontColor) {
        TextView tv = (TextView) view.findViewById(id);
        tv.setText(text);
        tv.setTextColor(FontColor);
        if (visible) {
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.INVISIBLE);
        }
    }


    public void UpdateTextView(View view, int id, int FontColor) {
        TextView tv = (TextView) view.findViewById(id);
        tv.setTextColor(FontColor);

    }

    // This Method will append to the existing contents
    // Make sure visibility is not changed by a post opeation
    public void AppendTextView(View view, int id, String text, boolean visible) {
        TextView tv = (TextView) view.findViewById(id);
        tv.append(text);
        if (visible) {
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.INVISIBLE);
        }
    }

    public void AppendTextView(View view, int id, String text, boolean visible, int FontColor) {
        TextView tv = (TextView) view.findViewById(id);
        // Only this overload puts a space before the appended text.
        tv.append(" " + text);
        tv.setTextColor(FontColor);
        if (visible) {
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Removes only the first match and returns the resulting length, or the unchanged length when
     * there is no match. Example: "ab cd ab" minus "ab" leaves " cd ab" and returns 6.
     */
    public int RemoveTextfromTextView(View view, int id, String text) {
        TextView tv = (TextView) view.findViewById(id);
        String tempstr = tv.getText().toString();
        if (tempstr.contains(text)) {
            //remove the first occurrence of the text
            String frontstring = tempstr.substring(0, tempstr.indexOf(text));
            String rearstring = tempstr.substring(tempstr.indexOf(text) + text.length());
            tempstr = frontstring + rearstring;
            // Sets a plain string, so any styling on the old text is lost.
            tv.setText(tempstr);

        }
        return tempstr.length();
    }

    public boolean CheckTextViewforString(View view, int id, String text) {
        TextView tv = (TextView) view.findViewById(id);
        String tempstr = tv.getText().toString();
        return tempstr.contains(text);
    }

    public void HideButton(View view, int id) {
        final Button btn = (Button) view.findViewById(id);
        btn.post(new Runnable() {

            public void run() {
                btn.setVisibility(View.INVISIBLE);
            }
        });
    }


    public void DisableButton(View view, int id) {
        final Button btn = (Button) view.findViewById(id);
        btn.post(new Runnable() {

            public void run() {
                btn.setEnabled(false);
            }
        });
    }

    public void EnableButton(View view, int id) {
        final Button btn = (Button) view.findViewById(id);
        btn.post(new Runnable() {

            public void run() {
                btn.setEnabled(true);
            }
        });
    }


    public String GetButtontxt(View view, int id) {
        final Button btn = (Button) view.findViewById(id);
        return btn.getText().toString();
    }


    public void UpdateButtontxt(View view, int id, String text, boolean visible) {
        final Button btn = (Button) view.findViewById(id);
        btn.setText(text);
        if (visible) {
            btn.setVisibility(View.VISIBLE);
        } else {
            btn.setVisibility(View.INVISIBLE);
        }
    }

    public void UpdateButtontxt(View view, int id, Spanned text, boolean visible, boolean scaletextsize) {
        final Button btn = (Button) view.findViewById(id);
        btn.setText(text);
        if (scaletextsize) {
            btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaletext(text.length()));
        }
        if (visible) {
            btn.setVisibility(View.VISIBLE);
        } else {
            btn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Lengths 0–4 give 16, 5–8 give 14, 9–10 keep the default 11, and 11 or more give 10; a
     * 10-character label, for example, gets 11 dip.
     */
    private int scaletext(int stringlength) {
        int textsize = 11; //default 11
        if (stringlength < 5) textsize = 16;
        else if (stringlength < 9) textsize = 14;
        else if (stringlength >= 11) textsize = 10;
        return textsize;
    }

    public void showToast(Context context, String text, boolean longmessage) {
        // Pixels upward from the bottom edge, passed to Toast.setGravity.
        mtoastoffset = 300;//default to this offset .. 300 above bottom of screen
        mUselongtoast = longmessage;
        mcontext = context;
        Message message = Message.obtain();
        message.obj = text;
        // The toast is built when the handler runs on this instance's Looper thread, so showToast
        // may be called from other threads.
        mMessageHandler.sendMessage(message);
    }

    public void showToast(Context context, String text, boolean longmessage, int customoffset) {
        mtoastoffset = customoffset;
        mUselongtoast = longmessage;
        mcontext = context;
        Message message = Message.obtain();
        message.obj = text;
        mMessageHandler.sendMessage(message);
    }


    /**
     * Reads mcontext, mUselongtoast and mtoastoffset when the message is handled, not when it is
     * sent. Two quick calls therefore both use the later call's settings.
     */
    private final Handler mMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Activity activity = (Activity) mcontext;
            if (activity != null) {
                // Cancelling the visible toast lets the new one appear at once instead of waiting
                // in the queue behind it.
                if (mtoast != null) {
                    mtoast.cancel();
                    mtoast = null;
                    //Needed to make sure that toasts are not superseded by new toasts
                }

                if (mUselongtoast) {
                    mtoast = Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_LONG);
                } else {
                    mtoast = Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_SHORT);
                }

                // Centres the text only when the toast view contains the standard message
                // TextView.
                TextView v = (TextView) mtoast.getView().findViewById(android.R.id.message);
                if (v != null) v.setGravity(Gravity.CENTER);
                mtoast.setGravity(Gravity.BOTTOM, 0, mtoastoffset);
                mtoast.show();
            }
        }
    };


    public void takeScreenshot(View v1, Context context) {
        // Any failure, including running out of memory, is only logged, so callers carry on as if
        // the file had been written.
        try {
            // Image name
            String mPath = context.getCacheDir() + context.getString(R.string.fns_screenshot);

            // create bitmap screen capture
            v1.setDrawingCacheEnabled(true);
            // Copied from the drawing cache while it is enabled; the cache is turned off straight
            // after.
            Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
            v1.setDrawingCacheEnabled(false);

            // The path is the cache directory with the resource string appended as it is; each
            // call overwrites the same file.
            File imageFile = new File(mPath);

            // Closed even when compressing or flushing fails.
            try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {
                int quality = 100;
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                outputStream.flush();
            }


        } catch (Throwable e) {
            // Several error may come out with file handling or OOM
            e.printStackTrace();
        }
    }

    public void Sleep(long duration) {
        try {
            // An interrupt is only logged and ends the sleep early; catching it clears the
            // thread's interrupt status.
            Thread.sleep(duration, 0);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    public boolean Checkforhelpapp(Context context) {
        Boolean mdoesexist;
        Boolean menable = false;
        try {
            PackageManager mPm = context.getPackageManager();
            // Throws NameNotFoundException when the package is not installed, which leads to
            // false.
            PackageInfo info = mPm.getPackageInfo(helpapppackage, 0);
            mdoesexist = (info == null) ? false : true;
            if (mdoesexist) {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(helpapppackage, 0);
                menable = ai.enabled;
            }
            if ((mdoesexist) && (menable)) {
                // Set only when the app is installed and enabled; otherwise HelpIcon keeps its
                // earlier value.
                HelpIcon = info.applicationInfo.loadIcon(mPm);
            }

        } catch (PackageManager.NameNotFoundException e) {
            mdoesexist = false;
        }
        return (mdoesexist && menable) ? true : false;
    }

    public void LaunchHelpApp(Context context) {
        // Does nothing when the help app is missing or disabled.
        if (Checkforhelpapp(context)) {

            Intent intent = new Intent(Intent.ACTION_MAIN);
            // The class name is package plus suffix: "com.garrobex.help.MainActivity".
            intent.setComponent(new ComponentName(helpapppackage, helpapppackage + helpappmainactivity));
            context.startActivity(intent);
        }
    }


    public float GetScreenSacleFactor(Activity activity) {
        // Example: a density of 3.0 gives 3.0 / 3.5 ≈ 0.857, and a density of 3.5 gives 1.
        return activity.getResources().getDisplayMetrics().density / ReferenceDensity; //relative to the reference density
    }

    public static String getDeviceName(boolean modelonly) {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Example with manufacturer "Maker": model "Maker Z5" gives " Z5", leading space kept,
        // when modelonly, and "Maker Z5" otherwise; model "Z5" gives "Z5" or "Maker Z5".
        if (model.startsWith(manufacturer)) {
            if (modelonly) {
                model = model.substring(manufacturer.length(), model.length());
            }
        } else {
            model = (modelonly) ? model : manufacturer + " " + model;
        }

        return model;
    }

    public void enableFragmentPassbutton(final Activity activity) {
        // Runs on the UI thread, so it may be called from any thread. The activity must be a
        // BaseTestActivity, or the cast fails inside the posted runnable.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((BaseTestActivity) activity).enableFragmentPassbutton();
            }
        });
    }

    public void enableFragmentPassbutton(final Activity activity, final String measurement) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((BaseTestActivity) activity).enableFragmentPassbutton(measurement);
            }
        });
    }

    public void enableFragmentPassbutton(final Activity activity, final String measurement, final String measurement2) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((BaseTestActivity) activity).enableFragmentPassbutton(measurement, measurement2);
            }
        });
    }

    public void testinprogress(Activity activity) {
        // Unlike the pass-button helpers, this runs on the caller's own thread.
        BaseTestActivity runningactivity = ((BaseTestActivity) activity);
        runningactivity.testinprogress();
    }

    public String getappversion() {
        PackageManager pm = MyApp.getAppContext().getPackageManager();
        PackageInfo pi;
        // Returned as the empty string when the package lookup fails.
        String appver = "";
        try {
            pi = pm.getPackageInfo(MyApp.getAppContext().getPackageName(), 0);
            appver = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appver;
    }
}
