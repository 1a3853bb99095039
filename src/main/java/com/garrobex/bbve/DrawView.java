/*
 * A full-screen touch canvas for DrawScreenTest: every touch event is stored and triggers a
 * redraw. Each redraw paints a green cell-sized square for every stored touch and reports that
 * cell back to the activity. The point list is never cleared, so each redraw repaints and
 * re-reports all past touches, and Markpoint handles this by counting each cell once.
 */
package com.garrobex.bbve;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DrawView extends View implements View.OnTouchListener {
    private static final String TAG = "DrawView";

    /**
     * Every touch since the view was created, in arrival order; it grows with each touch event,
     * including each move event during a drag.
     */
    private final List<Point> points = new ArrayList<>();

    private final Paint paint;
    private final Context mcontext;

    public DrawView(Context context) {
        super(context);
        mcontext = context;
        setFocusable(true);
        setFocusableInTouchMode(true);
        // The view listens to its own touches, and the focus settings let DrawScreenTest's
        // requestFocus take effect.
        this.setOnTouchListener(this);

        paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setAntiAlias(true);
        this.setDrawingCacheEnabled(true);
        this.setPadding(0, 0, 0, 0);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Cell sizes are truncated to int the same way as in FindTopLeftPointofSquare, so the
        // painted squares line up with the snapped corners.
        int mxgridsize = (int) DrawScreenTest.xgridsize;
        int mygridsize = (int) DrawScreenTest.ygridsize;
        for (Point point : points) {
            // The casts require the view to be hosted by DrawScreenTest; any exception, including
            // a failed cast, is logged and the next point is tried.
            try {
                Point mypoint = ((DrawScreenTest)mcontext).FindTopLeftPointofSquare(point);
                canvas.drawRect(mypoint.x, mypoint.y, mxgridsize + mypoint.x, mygridsize + mypoint.y, paint);
                ((DrawScreenTest) mcontext).Markpoint(mypoint);
            } catch (Exception e) {
                Log.e(TAG, "onDraw " + e.getMessage());
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        Point point = new Point();
        point.x = event.getX();
        point.y = event.getY();
        points.add(point);
        invalidate();
        // Returning true consumes the event, so the later move events of the same gesture also
        // arrive here.
        return true;
    }
}
