/*
 * Turns a held press into repeated clicks on the main looper. ACTION_DOWN clicks once and
 * schedules the runnable after the initial interval. Each run reschedules itself at the normal
 * interval and then clicks the view that was pressed. ACTION_UP or ACTION_CANCEL removes the
 * pending run and forgets the view. For example, with 500 and 100, a press held for 720 ms clicks
 * at 0, 500, 600 and 700 ms.
 */
package com.midadex.library;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Clicks once on press, again after the initial interval, then every normal interval while the
 * view is held.
 */
public class LJRepeatListener implements View.OnTouchListener
{
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int iInitialInterval;
    private final int iNormalInterval;
    private final View.OnClickListener clickListener;
    private View downView = null;

    private final Runnable repeatRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            handler.postDelayed(this, iNormalInterval);
            clickListener.onClick(downView);
        }
    };

    public LJRepeatListener(int initialInterval, int normalInterval, View.OnClickListener _clickListener)
    {
        iInitialInterval = initialInterval;
        iNormalInterval = normalInterval;
        clickListener = _clickListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        switch (motionEvent.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Drops any run left from an earlier press, so two repeat chains never overlap.
                handler.removeCallbacks(repeatRunnable);
                handler.postDelayed(repeatRunnable, iInitialInterval);
                downView = view;
                clickListener.onClick(view);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(repeatRunnable);
                downView = null;
                return true;
        }

        // Other actions, ACTION_MOVE among them, return false and leave any scheduled repeat
        // running.
        return false;
    }
}
