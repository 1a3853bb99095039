/*
 * Runs a timed touch-coverage test: the screen is split into a grid of cells, and the activity
 * succeeds only once every cell has been touched. DrawView paints each touched cell and reports
 * its top-left corner back through Markpoint. Markpoint maps that corner to a cell index, counts
 * distinct cells and, when none is left, screenshots the window, sets RESULT_OK and finishes.
 * onResume sizes the grid from the display, resets the coverage state and starts a 30 s timer
 * whose expiry screenshots, sets RESULT_CANCELED and finishes instead. The static grid sizes set
 * in onCreate are shared state read by both Markpoint and DrawView.
 */
package com.garrobex.bbve;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Display;
import android.view.View;

public class DrawScreenTest extends Activity {


    /**
     * Grid cell width in pixels, shared with DrawView, which reads it to size each painted square.
     * onCreate sets it to 180 px times the screen scale factor (184 px for the height).
     */
    public static double xgridsize = 180.0;
    public static double ygridsize = 184.0;
    private final CommonHelperClass chc = new CommonHelperClass();
    /**
     * Total cell count, numofxpoints times numofypoints; it sizes NormalizedPoints and is the
     * target that mastercount must reach.
     */
    private int numofpoints;
    private int numofxpoints;
    private int numofypoints;
    /**
     * Number of distinct cells touched so far; Markpoint increments it only on a cell's first
     * touch, so repeated reports of the same cell don't advance it.
     */
    private int mastercount;
    /**
     * One flag per cell, indexed row by row as row * numofxpoints + column; onResume rebuilds it
     * with every flag false.
     */
    private boolean[] NormalizedPoints;
    private boolean mPortrait;
    private Context mcontext;
    /**
     * Set by whichever of completion or timeout happens first, so Markpoint won't finish the
     * activity a second time.
     */
    private boolean mDone;
    /**
     * Runs 30 s with a 5 s tick interval; only onFinish acts, so a test not completed within 30 s
     * of onResume is cancelled.
     */
    private final CountDownTimer myCDT = new CountDownTimer(30000, 5000)
    {
        public void onTick(long millisUntilFinished)
        {

        }

        public void onFinish()
        {
            // The result is set before finishing so the caller receives RESULT_CANCELED; the
            // screenshot captures the partly covered grid.
            setResult(RESULT_CANCELED);
            takeScreenshot();
            chc.showToast(mcontext,getString(R.string.toast_drawscreentimeout),true);
            myCDT.cancel();
            // Raised so that a touch arriving before the activity closes can't also report
            // RESULT_OK through Markpoint.
            mDone = true;
            FinishActivity();
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View decorView = getWindow().getDecorView();
        // Hide everything
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Set the IMMERSIVE flag.
        decorView.setSystemUiVisibility(uiOptions);

        // The grid sizes are scaled before the DrawView is built because its onDraw reads these
        // statics; for example, a factor of 0.75 gives 135 by 138 px cells.
        float Screenscalefactor = chc.GetScreenSacleFactor(this);
        xgridsize = 180.0*Screenscalefactor;
        ygridsize = 184.0*Screenscalefactor;
        DrawView drawView = new DrawView(this);

        drawView.setBackgroundColor(0xFF000000);
        setContentView(drawView);
        mcontext = this;
        drawView.requestFocus();
    }





    @Override
    protected void onResume()
    {
        View decorView = getWindow().getDecorView();
        // Hide everything
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

        // Reads the current display size in pixels, so the grid follows the orientation in force
        // at each resume.
        int[] screensize = ScreenSize();


        // In landscape the grid is transposed: the column count comes from the display height and
        // the row count from the width, and Markpoint swaps the touch coordinates to match. Any
        // other orientation value leaves the counts from the previous resume.
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                numofxpoints = (int) Math.ceil(screensize[0] / xgridsize);
                // Rounded up, so a part row counts. Example: 1920 px / 184 = 10.43, giving 11
                // rows; 1080 / 180 gives 6 columns. Touches below the grid land in its last cell.
                numofypoints = (int) Math.ceil(screensize[1] / ygridsize);
                mPortrait = true;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                numofxpoints = (int) Math.ceil(screensize[1] / xgridsize);
                numofypoints = (int) Math.ceil(screensize[0] / ygridsize);
                mPortrait = false;
                break;

        }

        // Each resume starts a fresh test: the count is reset, every cell is unmarked and the 30 s
        // timer restarts from the beginning.
        numofpoints = numofxpoints*numofypoints;
        mastercount = 0;
        NormalizedPoints = new boolean[numofpoints];
        myCDT.start();
        chc.showToast(mcontext,getString(R.string.toast_TouchTimewarning),true);

        super.onResume();

    }

    @Override
    protected void onPause()
    {
        // Cancelling here stops a timeout from firing while the activity is in the background;
        // onResume starts the timer again.
        if (myCDT != null)
        myCDT.cancel();
        super.onPause();

    }

    /**
     * Receives a cell's top-left corner from DrawView.onDraw, often many times for the same cell,
     * because onDraw replays every stored touch on each redraw.
     */
    public void Markpoint(Point point)
    {

        int normalx;
        int normaly;
        // Landscape swaps x and y so the point lines up with the transposed grid built in
        // onResume.
        if (mPortrait)
        {
          normalx = ((int) point.x / (int) xgridsize);
          normaly = ((int) point.y / (int) ygridsize);
        }
        else
        {
          normalx = ((int) point.y / (int) xgridsize);
          normaly = ((int) point.x / (int) ygridsize);
        }

            // The expression simplifies to normaly * numofxpoints + normalx, clamped to
            // 0..numofpoints-1. For example, with 6 columns, column 2 of row 3 gives 3*6+2 = 20,
            // and a point past the last row lands in the last cell.
            int normalpoint = Math.min(Math.max(((normaly + 1) * numofxpoints - (numofxpoints - (normalx + 1))-1),0),numofpoints-1);
            if (!NormalizedPoints[normalpoint])
            {
                NormalizedPoints[normalpoint] = true;
                mastercount++;
            }
        // The !mDone check keeps completion from running twice, since later redraws keep reporting
        // cells after every cell is marked.
        if ((numofpoints-mastercount) < 1 && !mDone)
        {
            mDone = true;
            myCDT.cancel();
            takeScreenshot();

            setResult(RESULT_OK);
            finish();
        }

    }


    /**
     * Snaps a raw touch to the corner of its cell by integer division and then multiplication. For
     * example, with 180 by 184 px cells, (400, 500) becomes (360, 368). It uses the unswapped
     * screen axes, unlike Markpoint.
     */
    public Point FindTopLeftPointofSquare(Point point)
    {
        Point Result = new Point();
        int tempx = (int) (point.x / xgridsize);
        Result.x = (int) xgridsize*tempx;
        int tempy = (int) (point.y / ygridsize);
        Result.y = (int) ygridsize*tempy;

            return Result;

    }

    /**
     * Returns the default display's size as {width, height} in pixels.
     */
    private int[] ScreenSize()
    {
        Display display = getWindowManager().getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);


        int[] Result = new int[2];

        Result[0] = size.x;
        Result[1] = size.y;
        return Result;
    }

    private void FinishActivity()
    {
        finish();
    }

    /**
     * Captures the whole window decor, not just the DrawView; CommonHelperClass performs the
     * capture.
     */
    private void takeScreenshot() {
        // create bitmap screen capture
        View v1 = getWindow().getDecorView().getRootView();
        chc.takeScreenshot(v1, this);
    }

}
