/*
 * Runs a test in which a horizontal view must be scrolled to its far end without touching the
 * touch panel. The user has 30 seconds; otherwise the activity finishes with RESULT_FAIL. A
 * countdown polls the scroll position every 500 ms and enables the pass button once the end is
 * reached without a touch. Any touch warns, scrolls back to the start and disables the button. A
 * background thread replays a hint animation every 2.5 s, and pressing pass saves a screenshot and
 * finishes with RESULT_OK.
 */
package com.garrobex.bbve;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class CapKeyboardTest extends Activity {

    private Thread animationthread;
    private LinearLayout linearLayout;
    private ImageView manimation1;
    private final CommonHelperClass chc = new CommonHelperClass();
    private HorizontalScrollView myscrollviewH;
    /**
     * Pixels short of the right edge that still count as reaching the end.
     */
    private static final int tolerance = 40;
    /**
     * 0 while the end is not reached, so the hint keeps playing; 1 once it is. Each poll rewrites
     * it.
     */
    private int manimationstage = 0;
    private static final int animationdelay = 2500;
    private Boolean manimating = true;
    private Context mcontext;
    /**
     * Set by a touch and cleared only when a poll finds the scroll at 0. The touch itself forces
     * that position, so in effect a touch makes the user start again from the left.
     */
    private Boolean mTouchused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        setContentView(R.layout.activity_cap_keyboard_test_simple);

        myscrollviewH = (HorizontalScrollView) findViewById(R.id.sv_touchhorizontal);

        // Create a touch listener to monitor the touchpanel
        linearLayout = (LinearLayout) findViewById(R.id.ll_capkeyboard);
        mcontext = this;
        linearLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Runs for every event of a gesture (down, moves, up), so one touch can show the
                // warning and post the disable several times.
                chc.showToast(mcontext, getString(R.string.toast_DoNotUseTouchPanelForthisTest), false);
                // Any touch shows a warning, snaps the scroll back to the start, marks the attempt
                // as touched and withdraws the pass button. Returning false leaves the event
                // unconsumed.
                myscrollviewH.scrollTo(0, 0);
                mTouchused = true;
                setbuttonenabled(false);
                return false;
            }
        });

        manimation1 = (ImageView) findViewById(R.id.iv_bbicon1);

        // Starts the 30 s limit; only TestComplete or onDestroy cancel it.
        myCDT.start();
    }

    private void setbuttonenabled(final boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enable) {
                    // The button is searched for under the scroll view, so it has to be a
                    // descendant of it.
                    chc.EnableButton(myscrollviewH, R.id.btn_capkeyboardpass);
                } else {
                    chc.DisableButton(myscrollviewH, R.id.btn_capkeyboardpass);
                }

            }
        });
    }

    @Override
    protected void onResume() {


        // Replaces any thread left from an earlier resume, so only one hint loop runs at a time.
        if (animationthread != null) {
            animationthread.interrupt();
            animationthread = null;
        }

        manimating = true;

        animationthread = new Thread() {

            @Override
            public void run() {
                while (manimating) {
                    try {
                        sleep(animationdelay, 0);
                    } catch (InterruptedException e) {

                        e.printStackTrace();
                        // Interrupted by the next onResume, whose thread takes over, or by onDestroy.
                        return;
                    }
                    // In stage 1 no animation plays, but the loop keeps sleeping until it is
                    // interrupted.
                    switch (manimationstage) {

                        case 0: {
                            dohorizontalmoveanimation();
                            break;
                        }
                    }

                }
            }
        };

        animationthread.start();

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Ends the hint thread and the time limit with the activity.
        if (animationthread != null) {
            animationthread.interrupt();
        }
        myCDT.cancel();
        super.onDestroy();
    }


    private void checkscrollposition() {
        final int mwidth = linearLayout.getWidth();
        final int svwidth = myscrollviewH.getWidth();
        final int currentxpositon = myscrollviewH.getScrollX();

        // Example: content 1500 px, viewport 1080 px, scroll 400 px. Then 400 + 1080 = 1480 ≥ 1500
        // − 40 = 1460, so the end counts as reached.
        if (currentxpositon + svwidth >= mwidth - tolerance) {
            //Finish
            manimationstage = 1;
            if(!mTouchused) {
                setbuttonenabled(true);
            }

        } else // Keep Animating
        {
            manimationstage = 0;

        }

        // A touch scrolls back to 0 before the next poll, so this clears the penalty only while
        // the view sits at the start.
        if (currentxpositon == 0) {
            mTouchused = false;
        }


    }

    public void testpasscapkeyboard(View view) {
        // Completion runs from the timer's onFinish about 50 ms later, not inside the click.
        mydelayedTimer.start();
    }

    private void dohorizontalmoveanimation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Animation mytransaction = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move);
                manimation1.setVisibility(View.VISIBLE);
                manimation1.startAnimation(mytransaction);
            }
        });
    }


    private final CountDownTimer mydelayedTimer = new CountDownTimer(50, 50) {
        public void onTick(long millisUntilFinished) {

        }

        public void onFinish() {
            TestComplete();
            mydelayedTimer.cancel();
        }
    };



    private void TestComplete()
    {
        // Stops the time limit first, so its onFinish cannot later replace RESULT_OK with
        // RESULT_FAIL.
        myCDT.cancel();
        takeScreenshot();
        setResult(RESULT_OK);
        finish();
    }



    private final CountDownTimer myCDT = new CountDownTimer(30000, 500) {
        public void onTick(long millisUntilFinished) {
            checkscrollposition();
            if (manimationstage == 1) {
                // The hint thread may still show the icon again between polls; each poll in stage
                // 1 hides it once more.
                manimation1.setVisibility(View.INVISIBLE);
            }
        }

        public void onFinish() {
            // Reached only if the pass button was not pressed within 30 s.
            setResult(TestSelectorActivity.RESULT_FAIL);
            myCDT.cancel();
            finish();
        }
    };

    private void takeScreenshot() {
        View v1 = getWindow().getDecorView().getRootView();
        chc.takeScreenshot(v1,this);

    }


}
