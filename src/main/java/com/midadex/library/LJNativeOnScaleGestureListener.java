/*
 * Turns ScaleGestureDetector callbacks into native calls. Each call carries the handler pointer
 * given at construction, plus the detector's focus or scale factor. Once Destroy zeroes the
 * pointer, begin and scale answer false and end returns at once, so no native call gets a zero
 * pointer.
 */
package com.midadex.library;

import android.view.ScaleGestureDetector;

/**
 * Passes pinch gestures to a native handler. After Destroy sets the pointer to 0, the callbacks
 * do nothing.
 */
public class LJNativeOnScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener
{
    private long pScaleHandler;

    public LJNativeOnScaleGestureListener(long scaleHandler)
    {
        pScaleHandler = scaleHandler;
    }

    public void Destroy()
    {
        pScaleHandler = 0;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        if (pScaleHandler == 0)
            return false;
        // The native answer decides whether the detector goes on to report scaling for this
        // gesture. False stops it here.
        return nativeOnScaleBegin(pScaleHandler, detector.getFocusX(), detector.getFocusY());
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        if (pScaleHandler == 0)
            return false;
        return nativeOnScale(pScaleHandler, detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {
        if (pScaleHandler == 0)
            return;
        nativeOnScaleEnd(pScaleHandler);
    }

    public native boolean nativeOnScaleBegin(long ptr, float focusX, float focusY);
    public native boolean nativeOnScale(long ptr, float scaleFactor, float focusX, float focusY);
    public native void nativeOnScaleEnd(long ptr);
}
