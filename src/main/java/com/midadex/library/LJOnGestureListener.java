/*
 * Forwards gestures from a GestureDetector to a native handler named by a pointer. Long press,
 * scroll and single tap are passed on at once; a double tap is posted to a Handler and runs later.
 * bIsScrolling tracks a scroll session: the first onScroll calls onScrollBegin, and onScrollEnd,
 * which nothing in this class calls, clears it so the next scroll begins a new session. Destroy
 * sets the pointer to 0, after which the overridden callbacks return without calling native code.
 */
package com.midadex.library;

import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class LJOnGestureListener extends GestureDetector.SimpleOnGestureListener
{
    private long pGestureHandler;
    public boolean bIsScrolling;
    private Handler handler;
    public boolean isTouchHandlerActive;
    private boolean bIsUsingMouseHandler;
    public boolean bFromLongPress;
    public boolean bIsTwoFingerScrollEnabled;
    
    public LJOnGestureListener(long gestureHandler)
    {
        super();
        pGestureHandler = gestureHandler;
        handler = new Handler();
        bIsScrolling = false;
        bIsUsingMouseHandler = false;
        bFromLongPress = false;
    }
    public void Destroy()
    {
      pGestureHandler = 0;

    }
    public boolean isUsingMouseHandler() { return bIsUsingMouseHandler; } 
    public void setUsingMouseHandler(boolean bEnabled) { bIsUsingMouseHandler = bEnabled; } 
    @Override
    public boolean onDown(MotionEvent e) { return true; }
    
    @Override
    public void onLongPress(MotionEvent e) 
    {
        if (pGestureHandler == 0)
            return;
        nativeOnLongPress(pGestureHandler, e.getX(), e.getY());
    }
    
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
    {
        if (pGestureHandler == 0)
            return false;
        // The first scroll event of a session opens it at the current position e2, before the
        // scroll itself is sent.
        if (bIsScrolling == false)
            onScrollBegin(e2);
        return nativeOnScroll(pGestureHandler, e1.getX(), e1.getY(), e2.getX(), e2.getY(), distanceX, distanceY);
    }
    
    public boolean onScrollBegin(MotionEvent e)
    {
      bIsScrolling = true;
      return nativeOnScrollBegin(pGestureHandler, e.getX(), e.getY());
    }
	  
    public void onScrollEnd()
    {
        // After the flag is cleared, the next onScroll calls onScrollBegin again.
        bIsScrolling = false;
        nativeOnScrollEnd(pGestureHandler);
    }
    
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
      if (pGestureHandler == 0)
         return false;
      return nativeOnSingleTapConfirmed(pGestureHandler, e.getX(), e.getY());
    }	
	
    @Override
    public boolean onDoubleTap(final MotionEvent e)
    {
      if (pGestureHandler == 0)
          return false;
      // The native call runs after the detector returns and has recycled e, so the coordinates are
      // read now. The pointer is checked again here because Destroy may run before the task does.
      final float fX = e.getX();
      final float fY = e.getY();
      Runnable task = new Runnable()         // Handle the double tap asynchronously.
      {
        @Override
        public void run() 
        {
          if (pGestureHandler == 0)
            return;
          // Skips a double tap that arrives while an earlier one is still inside its native call.
          if (isTouchHandlerActive == true)
            return;
          
          isTouchHandlerActive = true;
          nativeOnDoubleTap(pGestureHandler, fX, fY); 
          isTouchHandlerActive = false;
        }
      }; 
      handler.post(task);
      // Returns true before the native call runs, so its result is never used here.
      return true;
    }
    
    public native void nativeOnLongPress(long ptr, float x, float y);
    public native boolean nativeOnScroll(long ptr, float x1, float y1, float x2, float y2, float dx, float dy);
    public native boolean nativeOnScrollBegin(long ptr, float x, float y);
    public native void nativeOnScrollEnd(long ptr);
    public native boolean nativeOnDoubleTap(long ptr, float x, float y);  
    public native boolean nativeOnSingleTapConfirmed(long ptr, float x, float y);
}
