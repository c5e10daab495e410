/*
 * Robolectric tests of LJNativeActivity. Each one starts the app in English through DeviceStart
 * and checks which native methods ran, read through NativeLog as text lines such as
 * "LJNativeActivity.nativeOnStart()" with their arguments. They cover the lifecycle, intents, keys
 * and back, menus, dialog clicks, the soft keyboard and its proxy, permissions, notifications, the
 * power and screen flags, the debug panel and the font scale. Work the activity posts is run with
 * idleFor, so a test can check state both before and after it.
 */
package com.midadex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.midadex.stubs.DeviceStart.idleFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.midadex.R;
import com.midadex.stubs.DeviceStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LJNativeActivityTest
{
    /**
     * Drives the lifecycle steps. The activity field is the same instance, cast to
     * LJNativeActivity.
     */
    private ActivityController<Activity> controller;
    private LJNativeActivity activity;

    @Before
    public void setUp() throws Exception
    {
        controller = DeviceStart.startApp("en");
        activity = (LJNativeActivity)controller.get();
    }

    /** A keyboard of this height covers the bottom of the visible frame; 0 takes it away. */
    private void setKeyboard(int iHeight)
    {
        // Shrinks the height qualifier by the keyboard height, taken from the current root view
        // height. For example, a root of 800 with a 200 keyboard gives "+h600dp", and 0 restores
        // the full height.
        RuntimeEnvironment.setQualifiers("+h" + (activity.getWindow().getDecorView().getRootView().getHeight() - iHeight) + "dp");
    }

    private static KeyEvent key(int iAction, int iKeyCode)
    {
        return new KeyEvent(iAction, iKeyCode);
    }

    @Test
    public void theContentAndEveryLifecycleStepReachNative()
    {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The native layout is the first child of the content and the hidden edit is the second.
        // hiddenEdit() below depends on that order.
        assertTrue(content.getChildAt(0) instanceof LJAbsoluteLayout);
        assertTrue(content.getChildAt(1) instanceof LJHiddenTextEdit);
        assertTrue(NativeLog.lines().containsAll(Arrays.asList("LJNativeActivity.nativeOnCreate()", "LJNativeActivity.nativeOnStart()",
                "LJNativeActivity.nativeOnResume()", "LJAbsoluteLayout.nativeOnLayout(false, 0)")));
        ShadowLog.clear();

        // RESULT_OK is passed on as -1 and the missing intent as null.
        activity.onActivityResult(3, Activity.RESULT_OK, null);
        Configuration configuration = new Configuration(activity.getResources().getConfiguration());
        configuration.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(configuration);
        assertEquals(Arrays.asList("LJNativeActivity.nativeOnActivityResult(3, -1, null)"), NativeLog.newCalls());
        // The configuration change reaches native only after the default view lays out again.
        // Before that relayout, only the activity result had been logged.
        LJNativeActivity.mDefaultView.requestLayout();
        idleFor(0);
        assertEquals(Arrays.asList("LJNativeActivity.nativeOnConfigurationChanged()"), NativeLog.newCalls());

        // Each lifecycle step is expected as exactly one native call, in the same order as the
        // steps.
        controller.userLeaving().pause().stop().restart().resume().pause().stop().destroy();
        assertEquals(Arrays.asList("LJNativeActivity.nativeOnUserLeaveHint()", "LJNativeActivity.nativeOnPause()", "LJNativeActivity.nativeOnStop()",
                "LJNativeActivity.nativeOnRestart()", "LJNativeActivity.nativeOnStart()", "LJNativeActivity.nativeOnResume()",
                "LJNativeActivity.nativeOnPause()", "LJNativeActivity.nativeOnStop()", "LJNativeActivity.nativeOnDestroy()"), NativeLog.newCalls());
    }

    @Test
    public void aViewIntentHandsItsUrlToNative()
    {
        ShadowLog.clear();
        // A view intent sent to the running activity hands its data URI to native.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("midadex://open/1")));
        assertEquals(Arrays.asList("LJNativeActivity.nativeOnNewIntent(midadex://open/1)"), NativeLog.newCalls());
    }

    @Test
    public void theArcViewActionIsHandedOutAsActionViewAndOtherActionsGiveNoUrl()
    {
        ShadowLog.clear();
        // The ARC view action is rewritten to ACTION_VIEW and its URI is passed on. ACTION_MAIN
        // stays as it is and gives native null.
        controller.newIntent(new Intent("org.chromium.arc.intent.action.VIEW", Uri.parse("midadex://arc")));
        assertEquals(Intent.ACTION_VIEW, activity.getIntent().getAction());
        controller.newIntent(new Intent(Intent.ACTION_MAIN, Uri.parse("midadex://main")));
        assertEquals(Intent.ACTION_MAIN, activity.getIntent().getAction());
        assertEquals(Arrays.asList("LJNativeActivity.nativeOnNewIntent(midadex://arc)", "LJNativeActivity.nativeOnNewIntent(null)"), NativeLog.newCalls());
    }

    @Test
    public void keysGoToNativeFirstTheMenuKeyOpensTheNativeMenuAndBackFinishesWhenNativeSaysSo()
    {
        ShadowLog.clear();
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // KEYCODE_A is 29, so the key-down passes its code first and then the event.
        assertTrue(NativeLog.newCalls().get(0).startsWith("LJNativeActivity.nativeOnKeyDown(29, KeyEvent"));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        // Releasing the menu key opens the native menu, which is expected as the second call read
        // here.
        assertEquals("LJNativeActivity.nativeOnMenuEvent()", NativeLog.newCalls().get(1));

        activity.onBackPressed();
        // Back is handled in a posted step. The activity is not finishing until idleFor runs that
        // step, and finishing comes after the native back call.
        assertFalse(activity.isFinishing());
        idleFor(0);
        assertEquals(Arrays.asList("LJNativeActivity.nativeOnBackPressed()"), NativeLog.newCalls());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithTheKeyboardShowingOnlyHidesIt()
    {
        setKeyboard(200);
        ShadowLog.clear();
        // With a 200 keyboard showing, back only hides the keyboard: no native call, and the
        // activity is not finishing.
        activity.onBackPressed();
        idleFor(0);
        assertTrue(NativeLog.newCalls().isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theMenusListItemsAboveZeroAndAChoiceGoesToTheNativeHandler()
    {
        // Id 0 is kept out of both the options menu and the popup. Item 2 is listed but disabled,
        // and 99 is the handler pointer sent with each choice.
        activity.addMenu(1, "Open");
        activity.addMenu(0, "Hidden");
        activity.addMenu(2, "Save");
        activity.enableMenuItem(2, false);
        activity.setMenuHandler(99L);

        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(2, menu.size());
        assertFalse(menu.findItem(2).isEnabled());
        ShadowLog.clear();
        activity.onOptionsItemSelected(menu.findItem(1));
        // The choice is posted, so native hears nothing until idleFor runs it.
        assertTrue(NativeLog.newCalls().isEmpty());
        idleFor(0);
        assertEquals(Arrays.asList("LJNativeActivity.nativeOnOptionsItemSelected(99, 1)"), NativeLog.newCalls());

        activity.showMenu(activity, LJNativeActivity.mDefaultView);
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getWindowManager());
        // The popup from showMenu is the last view added to the window manager.
        View popup = windowManager.getViews().get(windowManager.getViews().size() - 1);
        assertFalse(popup.findViewById(2).isEnabled());
        assertNull(popup.findViewById(0));
        popup.findViewById(2).performClick();
        // Clicking a popup item dismisses the popup and sends that item's id with the handler
        // pointer.
        assertFalse(windowManager.getViews().contains(popup));
        assertEquals(Arrays.asList("LJNativeActivity.nativeOnOptionsItemSelected(99, 2)"), NativeLog.newCalls());
    }

    @Test
    public void anUnknownItemReadsAsDisabledAndAClearedMenuListsNothing()
    {
        activity.addMenu(1, "Open");
        assertTrue(activity.isMenuItemEnabled(1));
        // An id that was never added reads as disabled.
        assertFalse(activity.isMenuItemEnabled(7));
        activity.clearMenu();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(0, menu.size());
    }

    private Button buttonInDialog(ViewGroup dialog, Object tag)
    {
        // Puts the button, with id 5, in a row inside the dialog, so the button's direct parent is
        // not the dialog.
        LinearLayout row = new LinearLayout(activity);
        Button button = new Button(activity);
        button.setId(5);
        button.setTag(tag);
        row.addView(button);
        dialog.addView(row);
        return button;
    }

    @Test
    public void aClickInANativeDialogGoesToNativeWithTheDialogPointer()
    {
        RelativeLayout dialog = new RelativeLayout(activity);
        View marker = new View(activity);
        // The pointer tag sits on a child of the dialog that is a sibling of the button's row. The
        // click still carries 77 together with id 5.
        marker.setTag(R.id.LDIALOG_PTR, 77L);
        dialog.addView(marker);
        ShadowLog.clear();
        activity.onClickStandardButton(buttonInDialog(dialog, null));
        assertEquals(Arrays.asList("LJNativeActivity.nativeOnClick(android.widget.Button, 77, 5)"), NativeLog.newCalls());
    }

    @Test
    public void aNumericTagReplacesTheIdTheTagIsFoundOnAnyParentAndNoTagIsIgnored()
    {
        LinearLayout dialog = new LinearLayout(activity);
        dialog.setTag(R.id.LDIALOG_PTR, 78L);
        Button button = buttonInDialog(dialog, "12");
        ShadowLog.clear();
        activity.onClickControl(button);
        activity.onClick(button);
        // The tag "12" replaces id 5 in the first two clicks. The third click, in a layout with no
        // pointer tag, reaches no native call.
        activity.onClick(buttonInDialog(new LinearLayout(activity), "12"));
        assertEquals(Arrays.asList("LJNativeActivity.nativeOnClickControl(android.widget.Button, 78, 12)",
                "LJNativeActivity.nativeOnClick(android.widget.Button, 78, 12)"), NativeLog.newCalls());
    }

    private LJHiddenTextEdit hiddenEdit()
    {
        return (LJHiddenTextEdit)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(1);
    }

    @Test
    public void theKeyboardRelayoutsWithItsProxyAndHandsTypedKeysToNative()
    {
        EditText field = new EditText(activity);
        // Proxy 42 makes the keyboard layouts that follow report the keyboard flag together with
        // that proxy.
        activity.showKeyboard(field, 42L);
        setKeyboard(200);
        // The covered part of the root is measured as the keyboard height, here 200.
        assertEquals(200, activity.getKeyboardHeight());
        ShadowLog.clear();
        // The 300 ms lets the activity see the new height and lay out with the proxy before the
        // key is typed.
        idleFor(300);
        hiddenEdit().dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        List<String> calls = NativeLog.newCalls();
        assertEquals("LJAbsoluteLayout.nativeOnLayout(true, 42)", calls.get(0));
        assertTrue(calls.get(1).startsWith("LJNativeActivity.nativeOnKeyboardProxyReceivedKey(29, KeyEvent"));
        assertTrue(calls.get(1).endsWith(", 42)"));

        activity.hideKeyboard();
        setKeyboard(0);
        idleFor(300);
        // Hiding the keyboard still lays out with proxy 42.
        assertEquals(Arrays.asList("LJAbsoluteLayout.nativeOnLayout(true, 42)"), NativeLog.newCalls());
    }

    @Test
    public void aKeyboardUnder15PercentOfTheRootCountsAsClosed()
    {
        // The threshold is 15% of the root height, rounded up. For example, a root of 800 gives
        // 120, so a keyboard of 119 reads as 0 and closed, while 120 counts.
        int iThreshold = (int)Math.ceil(activity.getWindow().getDecorView().getRootView().getHeight() * 0.15);
        setKeyboard(iThreshold - 1);
        assertEquals(0, activity.getKeyboardHeight());
        assertFalse(activity.isKeyboardShowing());
        setKeyboard(iThreshold);
        assertEquals(iThreshold, activity.getKeyboardHeight());
    }

    @Test
    public void withoutAProxyTypedKeysStayAndAPollThatSeesNoChangeGivesUpAfterFiveSeconds()
    {
        // With no proxy, the key typed into the hidden edit reaches no native method.
        activity.showKeyboard();
        ShadowLog.clear();
        hiddenEdit().dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // After 5.4 s of no change the watch has stopped, so a keyboard that appears later brings
        // no layout call.
        idleFor(5400);
        assertTrue(NativeLog.newCalls().isEmpty());
        setKeyboard(200);
        idleFor(600);
        assertTrue(NativeLog.newCalls().isEmpty());
    }

    private void tapAndLetTheKeyboardMove(int iX, int iY)
    {
        // Shows a 200 keyboard, sends only an ACTION_UP at the point, then removes the keyboard
        // and waits. A layout call is logged only if the tap made the activity hide the keyboard.
        setKeyboard(200);
        long lNow = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_UP, iX, iY, 0));
        setKeyboard(0);
        idleFor(300);
    }

    @Test
    public void aTapOutsideTheFocusedFieldAndA15DpMarginHidesTheKeyboard()
    {
        EditText field = new EditText(activity);
        ((ViewGroup)LJNativeActivity.mDefaultView).addView(field, new ViewGroup.LayoutParams(100, 40));
        idleFor(0);
        field.requestFocus();
        // Robolectric answers getCurrentFocus() only from its shadow.
        shadowOf(activity).setCurrentFocus(field);
        ShadowLog.clear();
        // The field is 100 by 40 at the origin, so 110, 50 lies within the 15 margin (up to 115,
        // 55) and keeps the keyboard. 300, 300 lies outside and hides it.
        tapAndLetTheKeyboardMove(110, 50);
        assertTrue(NativeLog.newCalls().isEmpty());
        tapAndLetTheKeyboardMove(300, 300);
        assertEquals(Arrays.asList("LJAbsoluteLayout.nativeOnLayout(true, 0)"), NativeLog.newCalls());
    }

    @Test
    public void theRationaleComesFirstWhenAndroidAsksForItAndTheResultGoesToNative()
    {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity.checkShowPermissionRationale(Manifest.permission.CAMERA, "Camera", "To scan");
        // When a rationale is wanted, nothing is requested until the dialog's positive button is
        // clicked. The dialog's message is the third argument.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("To scan", shadowOf(rationale).getMessage());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(0);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        ShadowLog.clear();
        activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_DENIED });
        // The denied grant, -1, reaches native together with request code 1.
        assertEquals(Arrays.asList("LJNativeActivity.nativeOnRequestPermissionsResult(-1, 1)"), NativeLog.newCalls());
    }

    @Test
    public void withoutARationaleThePermissionIsAskedAtOnceAndAnEmptyResultTellsNobody()
    {
        activity.checkShowPermissionRationale(Manifest.permission.CAMERA, "Camera", "To scan");
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        ShadowLog.clear();
        // Empty permission and result arrays reach no native call.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(NativeLog.newCalls().isEmpty());
    }

    @Test
    public void aNotificationOpensTheActivityAndItsChannelIsCreatedOnce()
    {
        activity.showNotification("news", "News", "Title", "Text", R.drawable.plusblack);
        activity.showNotification("news", "Renamed", "Title 2", "Text 2", R.drawable.plusblack);
        NotificationManager manager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The second call reuses channel "news" and keeps its first name. It replaces notification
        // 0 with the new title and text.
        assertEquals("News", manager.getNotificationChannel("news").getName());
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals(1, shadowOf(manager).size());
        assertEquals("Title 2", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text 2", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.plusblack, notification.getSmallIcon().getResId());
        // Tapping the notification opens LJNativeActivity.
        assertEquals(LJNativeActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void powerHoldsAPartialWakeLockAndKeepsTheScreenOn()
    {
        // Deny acquires the partial wake lock and Allow releases it. The display pair sets and
        // clears FLAG_KEEP_SCREEN_ON.
        activity.SetSuspendStandByDeny();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        activity.SetSuspendStandByAllow();
        assertFalse(wakeLock.isHeld());
        activity.SetDisplaySleepDeny();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        activity.SetDisplaySleepAllow();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        activity.SetSuspendStandByDeny();
        // Destroying the activity releases a lock that is still held.
        controller.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void debugTextOpensThePanelAndItsCloseButtonHidesIt()
    {
        assertFalse(activity.hasDebugControlBeenOpened());
        assertFalse(activity.isDebugControlOpen());
        activity.showDebugText("one");
        activity.showDebugText("two");
        idleFor(0);
        // Each piece of text gets a trailing newline, and the first one opens the panel.
        assertEquals("one\ntwo\n", activity.mDebugTextEdit.getText().toString());
        assertTrue(activity.hasDebugControlBeenOpened());
        assertTrue(activity.isDebugControlOpen());
        // While the panel is open, its reported height is the edit's height. Once it is closed,
        // the height is 0.
        assertEquals(activity.mDebugTextEdit.getHeight(), activity.getDebugControlHeight());
        assertEquals(View.VISIBLE, activity.mDebugScrollView.getVisibility());

        activity.mDebugCloseBttn.performClick();
        // The close button hides the scroll view and the button at once. The open flag and height
        // are checked after idleFor.
        assertEquals(View.INVISIBLE, activity.mDebugScrollView.getVisibility());
        assertEquals(View.INVISIBLE, activity.mDebugCloseBttn.getVisibility());
        idleFor(0);
        assertFalse(activity.isDebugControlOpen());
        assertEquals(0, activity.getDebugControlHeight());

        // New text reopens a closed panel.
        activity.showDebugText("three");
        idleFor(0);
        assertTrue(activity.isDebugControlOpen());
        assertEquals(View.VISIBLE, activity.mDebugScrollView.getVisibility());
    }

    @Test
    public void aFontScaleAbove1IsResetOnScreensOf6InchesOrLess() throws Exception
    {
        RuntimeEnvironment.setFontScale(1.5f);
        // The default screen counts as 6 inches or less, so the 1.5 scale is reset to 1. At 160 dp
        // per inch, 1000 by 700 dp is about 6.25 by 4.4 inches, a diagonal near 7.6, so 1.5 is
        // kept.
        assertEquals(1f, DeviceStart.startApp("en").get().getResources().getConfiguration().fontScale, 0);
        RuntimeEnvironment.setQualifiers("w1000dp-h700dp");
        RuntimeEnvironment.setFontScale(1.5f);
        assertEquals(1.5f, DeviceStart.startApp("en").get().getResources().getConfiguration().fontScale, 0);
    }
}
