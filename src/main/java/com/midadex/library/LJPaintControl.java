/*
 * Forwards drawing, touches, generic motion, size changes and layout requests of a custom view to
 * native code through JNI. Each native call gets a long handle read from the view's tag under
 * PAINT_CONTROL_PTR_KEY, while pWindow, set by InitPaintControl, only acts as a gate: while it is
 * zero, drawing, touch, size and layout forwarding stop. A touch goes first to the scale detector
 * (unless a parent LJScrollView was given it), then to the gesture detector, then to per-action
 * handling. Down and up events are copied and posted to the view's queue, and moves are sent at
 * once. The gesture and scale listeners must be set before touches can become gestures.
 */
package com.midadex.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;

import com.midadex.R;

public class LJPaintControl extends View {
    private Context context;

    /**
     * Nonzero once InitPaintControl has run; compared only against zero, never passed to native
     * code.
     */
    private long pWindow;

    /**
     * False when setScaleGestureListener handed the scale detector to a parent LJScrollView, so
     * onTouchEvent leaves scaling to that view.
     */
    private boolean bHandleScaleEvent = true;
    private boolean bIsOpaque = true;
    /**
     * When set, every touch asks the parent not to intercept, and a cancel reaches native code as
     * an up.
     */
    private boolean bIsCapture = false;
    /**
     * Set when an event is consumed by an in-progress scale; cleared on up and pointer-up. While
     * set, the gesture detector sees only pointer-down events.
     */
    private boolean bScaling = false;
    private boolean bLayered = false;

    private ScaleGestureDetector scaleGestureDetector;
    private LJNativeOnScaleGestureListener scaleGestureListener;

    private GestureDetector gestureDetector;
    private LJOnGestureListener gestureListener;

    private boolean bPolygonBounded = false;
    private Path pathPolygonRegion = new Path();

    public static long lLastTapTime = 0;
    public static final int RAPID_TAP_THRESHOLD_MS = 200;
    /**
     * Set by each down from the rapid-tap filter; while set, that gesture's moves are not
     * forwarded and its up is swallowed.
     */
    private boolean bDownDropped = false;

    // Public constructors and initialization
    public LJPaintControl(Context _context)
    {
        super(_context);
        context = _context;
    }

    public LJPaintControl(Context _context, AttributeSet attrs)
    {
        super(_context, attrs);
        context = _context;
    }

    public LJPaintControl(Context _context, AttributeSet attrs, int defStyle)
    {
        super(_context, attrs, defStyle);
        context = _context;
    }

    /**
     * Clearing the will-not-draw flag lets onDraw be called for this view.
     */
    public void InitPaintControl(long _pWindow) {
        pWindow = _pWindow;
        setWillNotDraw(false);
    }
    public void setIsOpaque(boolean _bIsOpaque) { bIsOpaque = _bIsOpaque; }
    @Override
    public boolean isOpaque() { return bIsOpaque; }
    public void setLayered(boolean _bLayered) { bLayered = _bLayered; }
    public boolean isLayered() { return bLayered; }
    public void setCapture(boolean _bIsCapture) { bIsCapture = _bIsCapture; }
    public void setPolygonBounded(boolean _bPolygonBounded) { bPolygonBounded = _bPolygonBounded; }

    /**
     * Zeroing pWindow makes the touch, draw, size and layout handlers return early, and any
     * already posted runnable does nothing when it runs.
     */
    private void DestroyPaintControl() {
        pWindow = 0;

        if (gestureListener != null) {
            gestureListener.Destroy();
            gestureListener = null;
        }
        if (scaleGestureListener != null) {
            scaleGestureListener.Destroy();
            scaleGestureListener = null;
        }
    }

    /**
     * Starts from the view's parent, not the view itself, and climbs until an LJScrollView is
     * found. It returns null once a parent is null or is not a View, such as the root of the
     * hierarchy.
     */
    public static View findParentScrollView(View view)
    {
        View parentView = view;
        while (parentView != null)
        {
            ViewParent parent = parentView.getParent();
            if (parent instanceof View)
            {
                parentView = (View)parent;
                if (parentView instanceof LJScrollView)
                {
                    return parentView;
                }
            }
            else
            {
                break;
            }
        }
        return null;
    }

    public void setGestureListener(GestureDetector.OnGestureListener _OnGestureListener) {
        gestureDetector = new GestureDetector(_OnGestureListener);
        // The listener must be an LJOnGestureListener, or the cast throws.
        gestureListener = (LJOnGestureListener)_OnGestureListener;
    }

    /**
     * The parent scroll view is looked up only now, so a view not yet attached finds none and
     * keeps handling scale events itself. The listener must be an LJNativeOnScaleGestureListener
     * or the cast throws.
     */
    public void setScaleGestureListener(ScaleGestureDetector.OnScaleGestureListener onScaleGestureListener) {
        scaleGestureDetector = new ScaleGestureDetector(context, onScaleGestureListener);
        scaleGestureListener = (LJNativeOnScaleGestureListener)onScaleGestureListener;

        View parentView = findParentScrollView(this);
        if (parentView != null)
        {
            bHandleScaleEvent = false;
            ((LJScrollView)parentView).setScaleGestureDetector(scaleGestureDetector);
        }
        else
        {
            bHandleScaleEvent = true;
        }
    }

    /**
     * Does nothing until setGestureListener has been called.
     */
    public void EnableTwoFingerPanGesture(boolean _bIsTwoFingerScrollEnabled)
    {
        if (gestureListener != null)
        {
            gestureListener.bIsTwoFingerScrollEnabled = _bIsTwoFingerScrollEnabled;
        }
    }

    /**
     * The zoom of the given view changes only while two-finger scrolling is on. Callers pass the
     * result of findParentScrollView, which is always an LJScrollView.
     */
    public void EnableZoomOnScrollViewForTwoFingerGesture(View view, boolean enable)
    {
        if (gestureListener.bIsTwoFingerScrollEnabled)
        {
            LJScrollView scrollView = (LJScrollView)view;
            scrollView.EnableZoom(enable);
        }
    }

    /**
     * Copies the path, so later changes to the argument do not move the clip.
     */
    public void setPolygonRegion(Path _pathPolygonRegion) {
        pathPolygonRegion.set(_pathPolygonRegion);
    }

    // Overrides
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before InitPaintControl, or when no handle is stored in the tag.
        if (pWindow == 0) return;
        Object objectPWindow = this.getTag(R.id.PAINT_CONTROL_PTR_KEY);
        Long longPWindow;
        if (objectPWindow != null) {
            longPWindow = (Long) objectPWindow;
            if (bPolygonBounded) {
                // The clip is applied before nativeOnDraw, so it limits the native drawing.
                canvas.clipPath(pathPolygonRegion);
            }
            nativeOnDraw(longPWindow, canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Returning false on a down tells the framework this view wants none of that gesture's
        // later events.
        if (pWindow == 0)
            return false;

        if (!this.isEnabled())
            return false;

        if (bIsCapture) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        int pointerCount = motionEvent.getPointerCount();
        // A consumed event returns only while a scale is in progress; otherwise the same event
        // still reaches the gesture detector and the action switch.
        if (bHandleScaleEvent)
        {
            boolean bHandledByScale = scaleGestureDetector != null && scaleGestureDetector.onTouchEvent(motionEvent);
            if (bHandledByScale && scaleGestureDetector.isInProgress())
            {
                bScaling = true;
                return true;
            }
        }
        // Looked up on every event, since the hierarchy can change between touches.
        View parentScrollView = findParentScrollView(this);
        if (!bScaling)
        {
            boolean bHandledByGesture = gestureDetector != null && gestureDetector.onTouchEvent(motionEvent);
            // A gesture lets the immediate parent intercept again but tells the scroll view not to
            // intercept and turns its zoom off, so the two do not fight over the fingers.
            if ( bHandledByGesture)
            {
                getParent().requestDisallowInterceptTouchEvent(false);
                if (parentScrollView != null) {
                    ((ViewParent)parentScrollView).requestDisallowInterceptTouchEvent(true);
                    EnableZoomOnScrollViewForTwoFingerGesture(parentScrollView, false);
                }
                return true;
            }
        }
        if (pWindow == 0)
            return false;
        // Masking drops the pointer index: a second finger's down, 0x0105, becomes 5,
        // ACTION_POINTER_DOWN.
        switch (motionEvent.getAction()&MotionEvent.ACTION_MASK) {
            // Ends any scale or scroll and gives the scroll view back interception and zoom. This
            // runs even for a dropped down, so that cleanup is never skipped.
            case MotionEvent.ACTION_UP: {
                bScaling = false;
                if (gestureListener != null && gestureListener.bIsScrolling)
                {
                    gestureListener.onScrollEnd();
                }

                if (parentScrollView != null) {
                    ((ViewParent)parentScrollView).requestDisallowInterceptTouchEvent(false);

                    EnableZoomOnScrollViewForTwoFingerGesture(parentScrollView, true);

                }
                if (bDownDropped)
                    return true;
                // A copy is posted because the framework may reuse the original event after
                // dispatch. The runnable skips the event when another posted handler is marked
                // active in the gesture listener.
                final MotionEvent newEvent = MotionEvent.obtainNoHistory(motionEvent);
                post(new Runnable() {
                    public void run() {
                        if (pWindow == 0) return;
                        if (gestureListener != null && gestureListener.isTouchHandlerActive) return;
                        if (gestureListener != null)
                            gestureListener.isTouchHandlerActive = true;

                        Object objectPWindow = getTag(R.id.PAINT_CONTROL_PTR_KEY);
                        Long longPWindow;
                        if (objectPWindow != null) {
                            longPWindow = (Long) objectPWindow;
                            nativeOnTouch(longPWindow, newEvent);
                        }
                        if (gestureListener != null)
                            gestureListener.isTouchHandlerActive = false;
                    }
                });
                return true;
            }
            // Moves go to native code at once and uncopied, and only with a single pointer and an
            // accepted down, so multi-finger moves are left to the detectors.
            case MotionEvent.ACTION_MOVE: {
                Object objectPWindow = this.getTag(R.id.PAINT_CONTROL_PTR_KEY);
                Long longPWindow;
                if (objectPWindow != null) {
                    longPWindow = (Long) objectPWindow;
                    if (pointerCount < 2 && !bDownDropped) {
                        nativeOnTouch(longPWindow, motionEvent);
                    }
                }
                return true;
            }
            // Each down re-enables zoom on the scroll view, resetting what an earlier gesture
            // turned off.
            case MotionEvent.ACTION_DOWN: {
                final MotionEvent newEvent = MotionEvent.obtainNoHistory(motionEvent);

                if (parentScrollView != null)
                {
                    EnableZoomOnScrollViewForTwoFingerGesture(parentScrollView, true);
                }

                // Filter out rapid, successive taps
                long lCurrentTime = SystemClock.elapsedRealtime();
                long lSinceLastTapMS = lCurrentTime - lLastTapTime;
                // The last-tap time is static, so this filter spans every paint control. Only
                // accepted downs update it: downs at 0, 150 and 250 ms drop the 150 one and accept
                // 250, because 250 is at least 200. A dropped down's moves and up are dropped too.
                bDownDropped = lSinceLastTapMS < RAPID_TAP_THRESHOLD_MS;
                if (bDownDropped)
                {
                    return true;
                }
                lLastTapTime = lCurrentTime;
                // Posted like the up, so native code sees the down after this dispatch returns;
                // pWindow is checked again because the control may be zeroed meanwhile.
                post(new Runnable() {
                    public void run() {
                    if (pWindow == 0) return;
                    if (gestureListener != null && gestureListener.isTouchHandlerActive) return;
                    if (gestureListener != null)
                        gestureListener.isTouchHandlerActive = true;

                    Object objectPWindow = getTag(R.id.PAINT_CONTROL_PTR_KEY);
                    Long longPWindow;
                    if (objectPWindow != null)
                    {
                        longPWindow = (Long)objectPWindow;
                        nativeOnTouch(longPWindow, newEvent);
                    }

                    if (gestureListener != null)
                        gestureListener.isTouchHandlerActive = false;
                    }
                });
                return true;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                // Unless scaling, the gesture detector already had this event above.
                boolean bHandledByGesture = bScaling && gestureDetector != null && gestureDetector.onTouchEvent(motionEvent);
                if (bHandledByGesture)
                {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    if (parentScrollView != null) {
                        ((ViewParent)parentScrollView).requestDisallowInterceptTouchEvent(true);
                        EnableZoomOnScrollViewForTwoFingerGesture(parentScrollView, false);
                    }
                    return true;
                }
                break;
            }

            // Lifting one of several fingers ends scaling and scrolling, and the scroll view may
            // intercept and zoom again; the event then returns false.
            case MotionEvent.ACTION_POINTER_UP: {
                bScaling = false;
                if (gestureListener != null && gestureListener.bIsScrolling)
                {
                    gestureListener.onScrollEnd();
                }

                if (parentScrollView != null) {
                    ((ViewParent)parentScrollView).requestDisallowInterceptTouchEvent(false);

                    EnableZoomOnScrollViewForTwoFingerGesture(parentScrollView, true);
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                // Requesting true then false leaves every parent up the chain allowing
                // interception again after a cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                getParent().requestDisallowInterceptTouchEvent(false);
                if (bIsCapture) {
                    // Deliver the cancel to native code as an up event
                    final MotionEvent newEvent = MotionEvent.obtainNoHistory(motionEvent);
                    newEvent.setAction(MotionEvent.ACTION_UP);
                    post(new Runnable() {
                        public void run() {
                        // Unlike down and up, this runnable does not check or set the
                        // handler-active flag.
                        if (pWindow == 0) return;
                        Object objectPWindow = getTag(R.id.PAINT_CONTROL_PTR_KEY);
                        Long longPWindow;
                        if (objectPWindow != null)
                        {
                            longPWindow = (Long)objectPWindow;
                            nativeOnTouch(longPWindow, newEvent);
                        }
                        }
                    });
                }
                break;
            }



        }
        // Reached by an unconsumed pointer-down, pointer-up, cancel and any other action.
        return false;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent motionEvent) {
        // Not gated on pWindow: it forwards whenever the tag holds a nonzero handle on API 18 or
        // later, and the native result decides whether the event is consumed.
        Object objectPWindow = getTag(R.id.PAINT_CONTROL_PTR_KEY);
        long longPWindow = 0;
        if (objectPWindow != null) {
            longPWindow = (Long)objectPWindow;
        }
        if (longPWindow != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return nativeOnGenericMotionEvent(longPWindow, motionEvent);
        }
        else {
            return super.onGenericMotionEvent(motionEvent);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs the base handler first; the native side is told only that the size changed and must
        // read it back itself.
        if (pWindow == 0) return;
        Object objectPWindow = this.getTag(R.id.PAINT_CONTROL_PTR_KEY);
        if (objectPWindow == null) return;
        Long longPWindow = (Long)objectPWindow;
        nativeOnSizeChanged(longPWindow);
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        // The pWindow check skips forwarding for any layout request made before InitPaintControl.
        // The width and height sent are the layout params, which can be the negative MATCH_PARENT
        // or WRAP_CONTENT constants rather than pixels.
        if (pWindow == 0) return;
        Object objectPWindow = this.getTag(R.id.PAINT_CONTROL_PTR_KEY);
        if (objectPWindow == null) return;
        Long longPWindow = (Long)objectPWindow;
        nativeOnRequestLayout(longPWindow, this.getLayoutParams().width, this.getLayoutParams().height);
    }

    // Native methods
    public native void nativeOnDraw(long pInstance, Canvas canvas);
    /**
     * Each native method takes the handle from the view's tag as pInstance.
     */
    public native void nativeOnTouch(long pInstance, MotionEvent motionEvent);
    public native boolean nativeOnGenericMotionEvent(long pInstance, MotionEvent motionEvent);
    public native void nativeOnSizeChanged(long pInstance);
    public native void nativeOnRequestLayout(long pInstance, int nWidth, int nHeight);

}
