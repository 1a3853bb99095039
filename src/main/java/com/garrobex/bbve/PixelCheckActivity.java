/*
 * Shows full-screen solid colours one after another so the display's pixels can be checked, moving
 * on with each swipe. onCreate hides the system bars and paints the window's root view white.
 * onTouchEvent records where a finger goes down and, on release, treats a move of more than 150
 * pixels along either axis as a swipe. Each swipe asks SelectNextColor for the next colour; when
 * it reports the end, the activity takes a screenshot through the helper, returns RESULT_OK and
 * finishes.
 */
package com.garrobex.bbve;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

public class PixelCheckActivity extends Activity {

    // Diagnoses the Screen colours.

    private static final int MIN_DISTANCE = 150;
    /**
     * Pixel coordinates of the last press (1) and release (2). They are kept as fields because
     * ACTION_DOWN and ACTION_UP arrive in separate calls.
     */
    private float x1, x2;
    private float y1, y2;

    private final CommonHelperClass chc = new CommonHelperClass();

    private int ScreenColor;
    private View view;
    private Context mcontext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide the status and navigation bars.
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);

        view = this.getWindow().getDecorView().getRootView();
        ScreenColor = Color.WHITE;
        view.setBackgroundColor(ScreenColor);


        mcontext = this;
    }

    @Override
    public boolean onTouchEvent(MotionEvent touchevent)
    {

        switch (touchevent.getAction())
        {
            // when finger press the Screen
            case MotionEvent.ACTION_DOWN:
                // Noting the X & Y of Pressed Button
                x1 = touchevent.getX();
                y1 = touchevent.getY();
                break;


            // when finger off the Screen
            case MotionEvent.ACTION_UP: {

                // Noting the X & Y Coordinates of Released Button
                x2 = touchevent.getX();
                y2 = touchevent.getY();

                // Calculating the swipe distance
                float deltaX = x2 - x1;
                float deltaY = y2 - y1;

                // Down at (100, 200) and up at (120, 400) gives deltaY 200 > 150, so it is a
                // swipe. Down at (100, 200) and up at (200, 300) gives 100 on both axes, so only
                // the instruction toast appears.
                if ((Math.abs(deltaX) > MIN_DISTANCE) || (Math.abs(deltaY) > MIN_DISTANCE)) {

                    if (SelectNextColor()){
                        view.setBackgroundColor(ScreenColor);
                    }
                    else {
                        //This is the end of the pixel test - take a screenshot and return to the previous activity
                        chc.takeScreenshot(view, this);

                        setResult(RESULT_OK);
                        finish();

                    }

                        }

                 else {
                    chc.showToast(mcontext, getString(R.string.toast_SwipepixelInstructs), true);
                }
                break;
            }
        }
        // The event is passed on to the superclass whatever the action.
        return super.onTouchEvent(touchevent);
    }

    private boolean SelectNextColor() {
        boolean disposition = true;

        // The order is white, red, blue, green. Green sets BLACK but returns false, so the caller
        // ends the test without painting black and the last colour shown is green. The BLACK case
        // is reached only if ScreenColor is black on entry, and any colour not listed also ends
        // the test.
        switch (ScreenColor){
            case Color.BLACK:
                ScreenColor = Color.WHITE;
                break;

            case Color.WHITE:
                ScreenColor = Color.RED;
                break;

            case Color.RED:
                ScreenColor = Color.BLUE;
                break;

            case Color.BLUE:
                ScreenColor = Color.GREEN;
                break;

            case Color.GREEN:
                ScreenColor = Color.BLACK;
                disposition = false;
                break;

            default:
                disposition = false;
                break;

        }

        return disposition;
    }
}
