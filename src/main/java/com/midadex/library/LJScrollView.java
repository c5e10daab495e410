/*
 * A ScrollView that first shows each touch it dispatches to a scale gesture detector, then
 * dispatches the touch as usual. This only happens while zoom is on and a detector is set. The
 * detector only observes the events, so scrolling and the children's touches are unchanged.
 */
package com.midadex.library;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ScrollView;

/**
 * A ScrollView that feeds the scale detector of the paint control inside it, while zoom is
 * enabled.
 */
public class LJScrollView extends ScrollView
{
    private ScaleGestureDetector scaleGestureDetector = null;
    private boolean bZoomEnabled = true;

    public LJScrollView(Context context)
    {
        super(context);
    }

    public void setScaleGestureDetector(ScaleGestureDetector _scaleGestureDetector)
    {
        scaleGestureDetector = _scaleGestureDetector;
    }

    public void EnableZoom(boolean bEnable)
    {
        bZoomEnabled = bEnable;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent)
    {
        if (bZoomEnabled && scaleGestureDetector != null)
            scaleGestureDetector.onTouchEvent(motionEvent);
        return super.dispatchTouchEvent(motionEvent);
    }
}
