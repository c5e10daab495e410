/*
 * Robolectric tests of the controls backed by native code: LJImageButton, LJPaintControl with its
 * gesture and scale listeners, LJHorizontalNumberPicker, LJImageSelectionList and
 * LJGoogleBillingServiceConnection. Each test builds a control in a freshly started activity and
 * drives it with made-up touches, pinches or setters. It then compares the native calls, logged as
 * text with their pointers and ids. Timing rules are checked by moving time on with idleFor:
 * dropped presses, downs and ups that arrive only after posting, and the repeat of held steps.
 */
package com.midadex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.midadex.stubs.DeviceStart.idleFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Binder;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.midadex.R;
import com.midadex.stubs.DeviceStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LJNativeControlsTest
{
    private LJNativeActivity activity;
    /**
     * The down time shared by every event of one gesture. touch() sets it on each ACTION_DOWN.
     */
    private long lDownTime;

    @Before
    public void setUp() throws Exception
    {
        activity = (LJNativeActivity)DeviceStart.startApp("en").get();
        // Static, so a tap time of an earlier test would drop this test's first down.
        LJPaintControl.lLastTapTime = 0;
        ShadowLog.clear();
    }

    /** Adds the view to the activity's content at 0, 0 and lays it out. */
    private <T extends View> T place(T view, int iWidth, int iHeight)
    {
        ((ViewGroup)LJNativeActivity.mDefaultView).addView(view, new ViewGroup.LayoutParams(iWidth, iHeight));
        // Runs the layout so the view has its size before the test touches it.
        idleFor(0);
        return view;
    }

    private MotionEvent touch(int iAction, float fX, float fY)
    {
        if (iAction == MotionEvent.ACTION_DOWN)
            lDownTime = SystemClock.uptimeMillis();
        // Later events keep the down's time as their down time, as in a real gesture.
        return MotionEvent.obtain(lDownTime, SystemClock.uptimeMillis(), iAction, fX, fY, 0);
    }

    /** A two-finger event, the fingers fSpan apart across the middle of the control. */
    private MotionEvent pinch(int iAction, float fSpan)
    {
        MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        for (int i = 0; i < 2; i++)
        {
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            // For a span of 100 the fingers sit at 100 and 200 on y 150, so the focus is 150, 150.
            coords[i].x = 150 + (i == 0 ? -fSpan : fSpan) / 2;
            coords[i].y = 150;
        }
        // Gives two pointers, no meta state, unit precision and a touchscreen source, so detectors
        // treat the event as two fingers.
        return MotionEvent.obtain(lDownTime, SystemClock.uptimeMillis(), iAction, 2, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private LJImageButton coolButton()
    {
        LJImageButton button = new LJImageButton(activity, 5L);
        // The tag holds native pointer 5, which every click reports. Id 3 is the command a plain
        // press sends.
        button.setTag(R.id.COOL_BUTTON_PTR_KEY, 5L);
        button.setId(3);
        return place(button, 50, 50);
    }

    @Test
    public void aCoolButtonPressPostsItsClickAndTouchesGoToNative()
    {
        LJImageButton button = coolButton();
        ShadowLog.clear();
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
        // Both touches reach native at once. The click is posted and shows up only after idleFor.
        assertEquals(Arrays.asList("LJImageButton.nativeOnTouch(MotionEvent )", "LJImageButton.nativeOnTouch(MotionEvent )"), NativeLog.newCalls());
        idleFor(0);
        assertEquals(Arrays.asList("LJImageButton.nativeOnCoolButtonClick(5, 3)"), NativeLog.newCalls());
    }

    @Test
    public void pressesWithin350MsAreDroppedAndUpDownModeSendsDownThenUpOnReleaseOrCancel()
    {
        LJImageButton button = coolButton();
        // In up-down mode a press sends 11 and a release or cancel sends 10.
        button.setUpDown(10, 11);
        ShadowLog.clear();
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
        idleFor(349);
        // This press comes 349 ms after the first and is dropped along with nothing else. The next
        // one, 350 ms after the first, is accepted, and its cancel sends 10.
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        idleFor(1);
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 10, 10));
        idleFor(0);
        assertEquals(Arrays.asList("LJImageButton.nativeOnCoolButtonClick(5, 11)", "LJImageButton.nativeOnCoolButtonClick(5, 10)",
                "LJImageButton.nativeOnCoolButtonClick(5, 11)", "LJImageButton.nativeOnCoolButtonClick(5, 10)"), NativeLog.newCalls());
    }

    @Test
    public void theBackgroundFollowsThemeBorderAndShownAndOwnerDrawGoesToNative()
    {
        LJImageButton button = coolButton();
        button.setNoBorder(false);
        // The background follows theme and border: light with a border, dark without one, dark
        // with one, and none once it is hidden.
        assertEquals(R.drawable.coolbtn_background, shadowOf(button.getBackground()).getCreatedFromResId());
        button.setDarkThemeStyle(true);
        button.setNoBorder(true);
        assertEquals(R.drawable.coolbtn_background_noborder_darktheme, shadowOf(button.getBackground()).getCreatedFromResId());
        button.setNoBorder(false);
        assertEquals(R.drawable.coolbtn_background_darktheme, shadowOf(button.getBackground()).getCreatedFromResId());
        button.setShowBackground(false);
        assertNull(button.getBackground());

        // Owner draw hands the canvas to native with the button's pointer 5.
        button.setOwnerDraw(true);
        ShadowLog.clear();
        button.draw(new Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)));
        assertEquals(Arrays.asList("LJImageButton.nativeOnDraw(5, android.graphics.Canvas)"), NativeLog.newCalls());
    }

    private LJPaintControl paintControl(ViewGroup parent)
    {
        LJPaintControl control = new LJPaintControl(activity);
        // Tags and initialises the control with pointer 9 before layout, then clears the log so
        // the set-up calls are not counted.
        control.setTag(R.id.PAINT_CONTROL_PTR_KEY, 9L);
        parent.addView(control, new ViewGroup.LayoutParams(300, 300));
        control.InitPaintControl(9L);
        idleFor(0);
        ShadowLog.clear();
        return control;
    }

    @Test
    public void aPaintControlDrawsThroughNativeAndPostsDownsAndUpsButMovesAtOnce()
    {
        LJPaintControl control = paintControl((ViewGroup)LJNativeActivity.mDefaultView);
        // A bounded polygon makes the draw clip first. The canvas below records how many native
        // lines exist at each clip.
        control.setPolygonBounded(true);
        final List<Integer> nativeLinesAtClip = new ArrayList<>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888))
        {
            @Override
            public boolean clipPath(Path path)
            {
                nativeLinesAtClip.add(NativeLog.lines().size());
                return super.clipPath(path);
            }
        };
        control.draw(canvas);
        // The polygon clip comes first, so it bounds the native drawing.
        assertEquals(Arrays.asList(0), nativeLinesAtClip);
        control.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        control.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 20, 10));
        control.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 20, 10));
        // The draw and the move reach native at once. The down and the up are posted and arrive
        // after idleFor as two touch calls.
        assertEquals(Arrays.asList("LJPaintControl.nativeOnDraw(9, " + canvas.getClass().getName() + ")", "LJPaintControl.nativeOnTouch(9, MotionEvent )"), NativeLog.newCalls());
        idleFor(0);
        assertEquals(Arrays.asList("LJPaintControl.nativeOnTouch(9, MotionEvent )", "LJPaintControl.nativeOnTouch(9, MotionEvent )"), NativeLog.newCalls());
    }

    @Test
    public void downsWithin200MsAreDroppedTwoFingerMovesStayAndOnlyACaptureCancelArrivesAsAnUp()
    {
        LJPaintControl control = paintControl((ViewGroup)LJNativeActivity.mDefaultView);
        control.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        idleFor(199);
        control.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        control.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 100));
        control.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 10, 10));
        idleFor(0);
        // The down at 199 ms is dropped, the two-finger move is not passed on, and a cancel
        // without capture sends nothing. Only the first down is left.
        assertEquals(1, NativeLog.newCalls().size());

        // With capture on, a cancel reaches native as an up.
        control.setCapture(true);
        control.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 10, 10));
        idleFor(0);
        assertTrue(NativeLog.lines().get(0).contains("action=ACTION_UP"));
    }

    @Test
    public void sizeLayoutRequestsAndGenericMotionGoToNative()
    {
        LJPaintControl control = paintControl((ViewGroup)LJNativeActivity.mDefaultView);
        control.layout(0, 0, 200, 100);
        control.requestLayout();
        control.dispatchGenericMotionEvent(touch(MotionEvent.ACTION_HOVER_MOVE, 5, 5));
        // A new size gives nativeOnSizeChanged. The layout request reports the control's 300 by
        // 300 layout params, and hover moves take the generic motion path.
        assertEquals(Arrays.asList("LJPaintControl.nativeOnSizeChanged(9)", "LJPaintControl.nativeOnRequestLayout(9, 300, 300)",
                "LJPaintControl.nativeOnGenericMotionEvent(9, MotionEvent )"), NativeLog.newCalls());
    }

    @Test
    public void gesturesReachNativeThroughTheGestureListener()
    {
        LJPaintControl control = paintControl((ViewGroup)LJNativeActivity.mDefaultView);
        // Gestures reach native through the listener's pointer 7.
        control.setGestureListener(new LJOnGestureListener(7L));
        control.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        // Holding the first down for 1000 ms gives a long press at 10, 10.
        idleFor(1000);
        control.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
        control.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        // The drag to 80 gives one scroll begin, one scroll with start 10, 10, current 80, 10 and
        // distance 10 - 80 = -70 on x, and an end on the up.
        control.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 80, 10));
        control.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 80, 10));
        idleFor(1000);
        control.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        control.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
        // A lone tap followed by 1000 ms of quiet is confirmed as a single tap.
        idleFor(1000);
        control.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        control.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
        // The next down comes 50 ms after this tap, inside the double-tap timeout.
        idleFor(50);
        // The double tap is the first tap's down, which the detector recycles at the second.
        control.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 20));
        idleFor(0);
        List<String> calls = NativeLog.newCalls();
        // Touch calls are removed so that only gesture calls are compared.
        calls.removeIf(szCall -> szCall.startsWith("LJPaintControl.nativeOnTouch"));
        assertEquals(Arrays.asList("LJOnGestureListener.nativeOnLongPress(7, 10, 10)", "LJOnGestureListener.nativeOnScrollBegin(7, 80, 10)",
                "LJOnGestureListener.nativeOnScroll(7, 10, 10, 80, 10, -70, 0)", "LJOnGestureListener.nativeOnScrollEnd(7)",
                "LJOnGestureListener.nativeOnSingleTapConfirmed(7, 10, 10)", "LJOnGestureListener.nativeOnDoubleTap(7, 10, 10)"), calls);
    }

    @Test
    public void aPinchReachesNativeAndInsideAnLJScrollViewTheScrollViewFeedsTheDetector()
    {
        LJScrollView scrollView = place(new LJScrollView(activity), 300, 300);
        // The same pinch runs once on a control placed straight in the content and once inside an
        // LJScrollView. In the second case the touches go to the scroll view, whose dispatch feeds
        // the detector.
        for (ViewGroup parent : Arrays.asList((ViewGroup)LJNativeActivity.mDefaultView, scrollView))
        {
            LJPaintControl control = paintControl(parent);
            control.setGestureListener(new LJOnGestureListener(7L));
            control.setScaleGestureListener(new LJNativeOnScaleGestureListener(8L));
            View target = parent == scrollView ? scrollView : control;
            target.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 150));
            // Pointer index 1 in the action marks the second finger going down and, later, up.
            target.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
            target.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 250));
            target.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 250));
            idleFor(0);
            List<String> calls = NativeLog.newCalls();
            calls.removeIf(szCall -> !szCall.startsWith("LJNativeOnScale"));
            // The stand-in answers false to the scale's begin, so no scale follows.
            assertEquals(Arrays.asList("LJNativeOnScaleGestureListener.nativeOnScaleBegin(8, 150, 150)"), calls);
        }
    }

    @Test
    public void holdingMinusStepsAtOnceAfter500MsThenEvery100MsAndTypedTextGoesToNative()
    {
        LJHorizontalNumberPicker picker = place(new LJHorizontalNumberPicker(activity, true), 300, 60);
        // Placing the picker lays it out through native with its flag and bounds.
        assertEquals(Arrays.asList("LJHorizontalNumberPicker.nativeOnLayout(true, 0, 0, 300, 60)"), NativeLog.newCalls());
        View minus = picker.getChildAt(0);
        minus.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
        // Pressing minus steps once at 0 ms, again at 500 ms, then every 100 ms. Steps come at 600
        // and 700 ms, and the release at 700 stops the rest, so exactly two are read after it.
        assertEquals(1, NativeLog.newCalls().size());
        idleFor(499);
        assertEquals(0, NativeLog.newCalls().size());
        idleFor(1);
        assertEquals(1, NativeLog.newCalls().size());
        idleFor(200);
        minus.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 5));
        idleFor(1000);
        // Minus sends step 0.1 with false. Plus, child 2, sends true.
        assertEquals(Collections.nCopies(2, "LJHorizontalNumberPicker.nativeStepBtnOnClick(android.widget.ImageView, android.widget.EditText, 0.1, false)"),
                NativeLog.newCalls());
        picker.getChildAt(2).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
        assertTrue(NativeLog.newCalls().get(0).endsWith("0.1, true)"));

        picker.handleOnValueChanged(7L, 3);
        picker.setStep(1);
        picker.setText("5");
        // With window 7 and command 3 set, setText sends one change, carrying the picker's
        // constructor flag true.
        assertEquals(Arrays.asList("LJHorizontalNumberPicker.nativeOnValueChanged(7, 3, true)"), NativeLog.newCalls());
    }

    @Test
    public void textChangesReachNativeOnlyWithWindowAndCommandAndUnsuppressedWithTheStepsKind()
    {
        LJHorizontalNumberPicker picker = new LJHorizontalNumberPicker(activity, false);
        ShadowLog.clear();
        picker.handleOnValueChanged(7L, 0);
        picker.setValue(1);
        picker.handleOnValueChanged(7L, 3);
        picker.suppressTextChangeEvent(true);
        picker.setValue(2);
        picker.suppressTextChangeEvent(false);
        picker.setValueFloat(2.5f);
        // Command 0 sends nothing and a suppressed change sends nothing. Only the unsuppressed
        // setValueFloat after command 3 is logged, with the constructor flag false.
        assertEquals(Arrays.asList("LJHorizontalNumberPicker.nativeOnValueChanged(7, 3, false)"), NativeLog.newCalls());
        assertEquals(2, picker.getValue());
        picker.setText("-2.9");
        // getValue drops the fraction toward zero: 2.5 gives 2 and -2.9 gives -2. getValueFloat
        // keeps -2.9.
        assertEquals(-2, picker.getValue());
        assertEquals(-2.9f, picker.getValueFloat(), 0);
    }

    @Test
    public void theImagesFollowTheThemeAndTheFormatterShowsFractionalOrNegativeSteps()
    {
        LJHorizontalNumberPicker picker = new LJHorizontalNumberPicker(activity, true);
        // The constructor flag true picks white images, and setThemeImage(false) switches both to
        // black.
        assertEquals(R.drawable.minuswhite, shadowOf(((ImageView)picker.getChildAt(0)).getDrawable()).getCreatedFromResId());
        picker.setThemeImage(false);
        assertEquals(R.drawable.minusblack, shadowOf(((ImageView)picker.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.plusblack, shadowOf(((ImageView)picker.getChildAt(2)).getDrawable()).getCreatedFromResId());

        NumberPicker numberPicker = new NumberPicker(activity);
        numberPicker.setMaxValue(10);
        // With min -1 and step 0.5, value 3 shows "0.5", which matches -1 + 3 × 0.5. This setting
        // blocks focus on the picker's children. Min 0 with step 1 shows 4 as "4" and lets focus
        // in.
        LJHorizontalNumberPicker.setNumberPickerFormatter(numberPicker, -1, 0.5f, 1);
        numberPicker.setValue(3);
        assertEquals("0.5", ((EditText)numberPicker.getChildAt(0)).getText().toString());
        assertEquals(ViewGroup.FOCUS_BLOCK_DESCENDANTS, numberPicker.getDescendantFocusability());
        LJHorizontalNumberPicker.setNumberPickerFormatter(numberPicker, 0, 1, 0);
        numberPicker.setValue(4);
        assertEquals("4", ((EditText)numberPicker.getChildAt(0)).getText().toString());
        assertEquals(ViewGroup.FOCUS_BEFORE_DESCENDANTS, numberPicker.getDescendantFocusability());
    }

    @Test
    public void anImageSelectionListHoldsItsGridAndEnabledGroupsOnceEachAndLaysOutThroughNative()
    {
        LJImageSelectionList list = place(new LJImageSelectionList(activity), 200, 300);
        // Placing the list sends its bounds to native.
        assertEquals(Arrays.asList("LJImageSelectionList.nativeOnLayout(0, 0, 200, 300)"), NativeLog.newCalls());
        BaseAdapter adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Arrays.asList("a", "b"));
        list.setBaseAdapter(adapter);
        list.setColumnWidth(40);
        assertTrue(list.isBaseAdapter());
        assertSame(adapter, list.getBaseAdapter());
        assertEquals(40, list.getBaseView().getRequestedColumnWidth());

        // Groups are refused while disabled, and an id that was already added is refused again.
        assertNull(list.addGroup(1, "One"));
        list.enableGroups(true);
        assertTrue(list.addGroup(1, "One") != null);
        assertNull(list.addGroup(1, "Again"));
        list.addGroup(2, "Two");
        list.setGroupListAdapter(adapter, 2);
        assertSame(adapter, list.getGroupListAdapter(2));
        // Group 1 was never given an adapter, so it reads as null.
        assertNull(list.getGroupListAdapter(1));
        list.removeGroup(1);
        assertEquals(1, list.getGroupCount());
        assertEquals("Two", list.getGroupName(0));
        list.enableGroups(false);
        // Once groups are disabled, every group's adapter reads as null.
        assertNull(list.getGroupListAdapter(2));
        list.clearGroups();
        assertEquals(0, list.getGroupCount());
    }

    @Test
    public void theBillingConnectionHandsNativeTheTypedServiceAndItsDisconnection()
    {
        ComponentName billing = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        // Binding the Play Store billing service name is answered with a plain Binder.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(billing, new Binder());
        LJGoogleBillingServiceConnection connection = new LJGoogleBillingServiceConnection();
        ShadowLog.clear();
        activity.bindService(new Intent().setComponent(billing), connection, Context.BIND_AUTO_CREATE);
        idleFor(0);
        activity.unbindService(connection);
        idleFor(0);
        // Native gets the binder wrapped in IInAppBillingService's proxy, and unbinding reports
        // the disconnect.
        assertEquals(Arrays.asList("LJGoogleBillingServiceConnection.nativeOnGBOnServiceConnected(com.android.vending.billing.IInAppBillingService$Stub$Proxy)",
                "LJGoogleBillingServiceConnection.nativeOnGBOnServiceDisconnected()"), NativeLog.newCalls());
    }
}
