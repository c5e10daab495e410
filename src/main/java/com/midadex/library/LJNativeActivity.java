/*
 * Hosts an activity that hands most of its behaviour to native code: lifecycle callbacks, key
 * events, menu selections, view clicks, new intents and permission results are each passed to a
 * matching native method, usually after the framework's own handling. onCreate builds a root
 * layout and an off-screen hidden text field, and registers a layout listener that reports every
 * layout to native code. It then calls nativeOnCreate, loading a language-specific split library
 * first if that call fails to link. The keyboard show and hide methods share one polling state, so
 * only one keyboard transition is tracked at a time, and native code is told to lay out again once
 * keyboard visibility has flipped. A list of menu items feeds both the options menu and a popup
 * menu. Click handlers find the owning native window by walking up the view tree to a view tag,
 * and a debug text panel, notifications, permission prompts and wake-lock switches are offered as
 * public methods.
 */
package com.midadex.library;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.android.play.core.splitinstall.SplitInstallHelper;
import com.midadex.R;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Implementing View.OnClickListener lets views use this activity itself as their click listener;
 * onClick then resolves the owning native window through getActiveWindow.
 */
public class LJNativeActivity extends LJActivityNonRestorable implements View.OnClickListener
{
    /**
     * Static fields are assigned in onCreate, so they always refer to the most recently created
     * instance in the process.
     */
    public static AssetManager  mAssetMgr;
    /**
     * Created as an LJAbsoluteLayout, and cast back to that type by the layout listener and the
     * keyboard polling runnable, so it must keep that type.
     */
    public static View          mDefaultView;

    /**
     * Placed 10000 px above the screen in onCreate; showKeyboard() focuses it so the soft keyboard
     * has an input target that the user never sees.
     */
    private LJHiddenTextEdit mHiddenTextEdit            = null;
    ScrollView      mDebugScrollView                    = null;
    TextView        mDebugTextEdit                      = null;
    Button          mDebugCloseBttn                     = null;
    /**
     * Set when showDebugText first builds the panel and never cleared, so it stays true after the
     * panel is closed.
     */
    boolean         mHasDebugControlBeenOpened			= false;
    private int     iDebugLineCount                     = 0;
    /**
     * Holds every debug line shown so far, each followed by a newline; it stays null until the
     * first showDebugText call and is never trimmed.
     */
    private StringBuffer sDebugBufferedText;

    private LJWakeLock wakeLock                         = new LJWakeLock();

    private Handler  handler;
    /**
     * Native handle supplied by showKeyboard(View, long); while it is 0, proxied keys are dropped.
     * It is also passed to nativeOnLayout once keyboard visibility changes.
     */
    private long pKeyboardProxy                         = 0;
    /**
     * Native handle that is passed back with every menu selection, from both the options menu and
     * the popup menu; onCreate resets it to 0.
     */
    private long mMenuHandler;
    /**
     * Items keep insertion order, and duplicate ids are allowed, so id lookups act only on the
     * first match.
     */
    private Vector<LJMenuItem> mMainMenu;

    /**
     * Every permission request uses this code, and onRequestPermissionsResult forwards results
     * without checking it.
     */
    final int MY_PERMISSIONS_REQUEST_CODE = 1;


    /**
     * Requests a single permission; the outcome arrives later in onRequestPermissionsResult.
     */
    public void requestPermission(String szPermission)
    {
        ActivityCompat.requestPermissions(this, new String[] { szPermission }, MY_PERMISSIONS_REQUEST_CODE);
    }

    /**
     * When the system asks for a rationale, a cancelable dialog shows the given title and message,
     * and only its positive button starts the request. Cancelling therefore makes no request at
     * all, and no result callback follows.
     */
    public void checkShowPermissionRationale(final String szPermission, String szTitle, String szMessage)
    {
        if(ActivityCompat.shouldShowRequestPermissionRationale(this, szPermission)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setTitle(szTitle);
            builder.setMessage(szMessage);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    requestPermission(szPermission);
                }
            });

            builder.create().show();
        }
        else
            requestPermission(szPermission);
    }

    /**
     * Runs before the activity's resources are used, so the font-scale override below takes effect
     * for this activity from the start.
     */
    @Override
    protected void attachBaseContext(Context base)
    {
        DisplayMetrics metrics = base.getResources().getDisplayMetrics();

        // Clamping dpi to at least 1 keeps the division below from producing an infinite or NaN
        // diagonal.
        if(metrics.xdpi < 1) //In case the getDisplayMetrics() returns unexpected values
            metrics.xdpi = 1;

        if(metrics.ydpi < 1) //In case the getDisplayMetrics() returns unexpected values
            metrics.ydpi = 1;

        // Physical diagonal from pixels over dpi. Example: 1080x2340 px at 420 dpi gives 2.571² +
        // 5.571² = 37.65, a diagonal of about 6.14 in, so the user's font scale is kept. A
        // 720x1280 px screen at 320 dpi gives about 4.59 in, so a scale above 1 is forced back to
        // 1.
        double x = Math.pow(metrics.widthPixels / metrics.xdpi, 2);
        double y = Math.pow(metrics.heightPixels / metrics.ydpi, 2);
        double diagonalInches = Math.sqrt(x + y);

        Configuration configuration = base.getResources().getConfiguration();
        if (diagonalInches <= 6 && configuration.fontScale > 1)
        {
            // scaledDensity is set equal to density so that sp-sized text renders the same as dp;
            // the metrics are refreshed from the default display first.
            configuration.fontScale = 1;
            WindowManager window = (WindowManager) base.getSystemService(Context.WINDOW_SERVICE);
            window.getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = metrics.density;
            applyOverrideConfiguration(configuration);
            base.getResources().updateConfiguration(configuration, metrics);
        }
		
        super.attachBaseContext(base);

        // Called after super.attachBaseContext because it needs the attached context, so code and
        // resources from installed splits become usable by this activity.
        SplitCompat.installActivity(this);
    }

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        Log.e("NCH", "onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array (an interrupted request) is ignored. Otherwise native code gets
        // only the first grant result plus the number of permissions requested.
        if (grantResults.length == 0)
            return;

        nativeOnRequestPermissionsResult(grantResults[0], permissions.length);
    }

    /**
     * Fixed id, so each notification replaces the one posted before it.
     */
    final int NOTIFY_ID = 0;
    public void showNotification(String channelID, String channelName, String notificationTitle, String notificationContent, int appIcon)
    {
        // Tapping the notification returns to this activity; SINGLE_TOP with CLEAR_TOP reuses a
        // running instance, which then receives the intent in onNewIntent.
        Intent intent = new Intent(this, LJNativeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent;
        // From API 31 a PendingIntent must declare its mutability, so the immutable flag is used
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        else
            pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Notification.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // A channel is created only when its id is new. For an existing id, the passed
            // channelName and the vibration and light settings here are not applied again.
            if (notificationManager.getNotificationChannel(channelID) == null)
            {
                NotificationChannel notificationChannel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[] { 100, 200, 300, 400, 500, 400, 300, 200, 400 });
                notificationChannel.enableLights(true);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            builder = new Notification.Builder(this, channelID)
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationContent)
                    .setSmallIcon(appIcon)
                    .setSound(sound)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
        }
        else
        {
            // Before API 26 there are no channels, so priority and vibration are set on the
            // notification itself.
            builder = new Notification.Builder(this)
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationContent)
                    .setSmallIcon(appIcon)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setSound(sound)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setVibrate(new long[] { 100, 200, 300, 400, 500, 400, 300, 200, 400 });
        }

        notificationManager.notify(NOTIFY_ID, builder.build());
    }

    //----------------------------------------------------------------------------------------------------------------------------
    // Get the height of the visible window area. It gets smaller while the keyboard is open.
    //----------------------------------------------------------------------------------------------------------------------------
    public int getWindowVisibleHeight()
    {
        Rect windowFrameRect = new Rect();
        // The visible display frame excludes areas covered by system bars and the soft keyboard,
        // so this height shrinks while the keyboard is open.
        getWindow().getDecorView().getWindowVisibleDisplayFrame(windowFrameRect);
        return windowFrameRect.height();
    }

    //----------------------------------------------------------------------------------------------------------------------------
    // Get keyboard height (if keyboard open). Returns 0 if keyboard closed.
    //----------------------------------------------------------------------------------------------------------------------------
    public int getKeyboardHeight()
    {
        // If keyboard height > 0, then it is open. If keyboard height <= 0, then keyboard is closed.
        Rect r = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        int rootHeight = getWindow().getDecorView().getRootView().getHeight();
        // The keyboard height is the part of the root view below the visible frame. Example: with
        // a 2000 px root, a 120 px navigation bar is under the 300 px threshold and returns 0,
        // while an 800 px gap returns 800.
        int keyboardHeight = rootHeight - (r.bottom);

        double minThreshold = rootHeight * 0.15;
        if (keyboardHeight < minThreshold)
        {
            // Keyboard height probably completely hidden.
            return 0;
        }

        return keyboardHeight;
    }

    public boolean isKeyboardShowing()
    {
        return (getKeyboardHeight() > 0);
    }

    public void onKeyboardProxyReceiveKey(KeyEvent event)
    {
        // Keys are forwarded only while a native proxy handle is registered.
        if(pKeyboardProxy!=0)
            nativeOnKeyboardProxyReceivedKey(event.getKeyCode(), event, pKeyboardProxy);
    }


    /**
     * 0 means no keyboard transition is being tracked; otherwise it holds the uptime in ms when
     * polling began. The show and hide methods return early while it is non-zero.
     */
    long mKeyboardLayoutCheckStartTime = 0;
    /**
     * Keyboard visibility captured when polling began; the runnable compares against it.
     */
    boolean mKeyboardCurrentlyOut = false;
    Handler keyboardLayoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Polls every 300 ms. Once visibility differs from the start value, it asks native code to lay
     * out with the proxy handle and clears the start time. After more than 5000 ms it gives up
     * with no layout call. Runs happen at 300, 600 … 5100 ms, and the seventeenth run at 5100 ms
     * is the one that times out.
     */
    Runnable keyboardLayoutRunnable = new Runnable() {
        @Override
        public void run()
        {
            if (mKeyboardCurrentlyOut != isKeyboardShowing())
            {
                ((LJAbsoluteLayout)mDefaultView).nativeOnLayout(true, pKeyboardProxy);
                mKeyboardLayoutCheckStartTime = 0;
                return;
            }

            if (SystemClock.uptimeMillis() - mKeyboardLayoutCheckStartTime > 5000)
            {
                mKeyboardLayoutCheckStartTime = 0;
                return;
            }

            keyboardLayoutHandler.postDelayed(keyboardLayoutRunnable, 300);
        }
    };

    /**
     * Repeated calls during a transition start no second polling chain, because the start time is
     * still non-zero.
     */
    private void layoutWhenKeyboardIsDoneMoving()
    {
        if (mKeyboardLayoutCheckStartTime != 0)
            return;

        mKeyboardCurrentlyOut = isKeyboardShowing();
        mKeyboardLayoutCheckStartTime = SystemClock.uptimeMillis();
        keyboardLayoutHandler.postDelayed(keyboardLayoutRunnable, 300);
    }

    final void layoutDebugControl(boolean bShow)
    {
        if (mDebugTextEdit == null)
            return;

        // Size comes from the default display, not the content view, so the panel is placed
        // relative to the full screen.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int w = metrics.widthPixels;
        int h = metrics.heightPixels;

        if(bShow)
        {
            mDebugScrollView.setVisibility(View.VISIBLE);
            mDebugScrollView.setX(0);
            // Example: a 1080x2000 px screen puts the scroll view and the close button at y = 500.
            // A button measured at 200 px wide goes at x = 880, flush with the right edge.
            mDebugScrollView.setY(h/4);


            mDebugCloseBttn.setVisibility(View.VISIBLE);
            // measure(0, 0) measures unspecified, so the button's width is known before its first
            // layout pass.
            mDebugCloseBttn.measure(0, 0);
            mDebugCloseBttn.setY(h/4);

            mDebugCloseBttn.setX(w-mDebugCloseBttn.getMeasuredWidth());
        }
        else
        {
            mDebugScrollView.setVisibility(View.INVISIBLE);
            mDebugCloseBttn.setVisibility(View.INVISIBLE);
        }
    }

    private void layoutDebugControl()
    {
        if(mDebugTextEdit == null)
            return;

        // A text height above 0 counts as open, the same rule that isDebugControlOpen uses.
        layoutDebugControl(mDebugTextEdit.getHeight() > 0);
    }

    public int getDebugControlHeight()
    {
        if(mDebugTextEdit == null)
            return 0;

        return (mDebugTextEdit.getHeight());
    }

    public boolean isDebugControlOpen()
    {
        return getDebugControlHeight() > 0;
    }

    public boolean hasDebugControlBeenOpened()
    {
        return mHasDebugControlBeenOpened;
    }


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
        // Statics and the root view are set before anything else, because the listeners and native
        // code below read them.
        mAssetMgr = getAssets();
        mDefaultView = new LJAbsoluteLayout(this);
        mMainMenu = new Vector<LJMenuItem>();
        mMenuHandler = 0;
        setContentView(mDefaultView);
        mDefaultView.setFocusable(false);
        // Created on the UI thread during onCreate, so runnables posted to it (menu selections)
        // run on the main thread.
        handler = new Handler();


        mHiddenTextEdit = new LJHiddenTextEdit(this);
        mHiddenTextEdit.setWidth(100);
        mHiddenTextEdit.setHeight(100);
        mHiddenTextEdit.setX(0);
        // 100x100 px at y = -10000 keeps the field far off screen while it can still hold focus
        // and receive typed text.
        mHiddenTextEdit.setY(-10000);

        this.addContentView(mHiddenTextEdit, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));


        // Each global layout reports nativeOnLayout(false, 0); keyboard transitions report
        // separately with true and the proxy handle.
        mDefaultView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                ((LJAbsoluteLayout)mDefaultView).nativeOnLayout(false, 0);
            }
        });

        // The keyboard starts hidden and only appears through the showKeyboard methods.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        boolean nativeLoadFailed = false;

        // The first call assumes the native library is already loaded. An UnsatisfiedLinkError
        // means it is not, so the split library is loaded and the call is made again.
        try
        {
            nativeOnCreate();
        }
        catch (UnsatisfiedLinkError e)
        {
            Log.d("NCH", "LJNativeActivity::onCreate nativeOnCreate() function causes UnsatisfiedLinkError error.");
            nativeLoadFailed = true;
        }

        if (nativeLoadFailed)
        {
            try
            {
                Bundle extras = getIntent().getExtras();
                // The language comes from the "LanguageCode" extra and defaults to "en". Example:
                // "fr" loads "native-activity-fr", and if that fails to link, "native-activity-en"
                // is loaded instead.
                String passedCode = "en";
                if (extras != null)
                    passedCode = extras.getString("LanguageCode", "en");

                SplitInstallHelper.loadLibrary(getBaseContext(), "native-activity-" + passedCode);
            }
            catch (UnsatisfiedLinkError e)
            {
                Log.d("NCH", "LJNativeActivity::onCreate Can't load language library. Loading default language library instead.");
                SplitInstallHelper.loadLibrary(getBaseContext(), "native-activity-en");
            }

            nativeOnCreate();
        }
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
	    final int keyCode = event.getKeyCode();
	    final int keyAction = event.getAction(); 

	    // Native code sees each press and release first and can consume it. Events it declines
	    // continue to super, which can route them to onKeyDown/onKeyUp below, where native code is
	    // asked again.
	    if (keyAction == KeyEvent.ACTION_DOWN)
	    {
	        if(nativeOnKeyDown(keyCode, event))
	            return true;
	    }
	    else if(keyAction == KeyEvent.ACTION_UP)
	    {
	        if(nativeOnKeyUp(keyCode, event))
	            return true;
	    }
	   
	    // A Menu key release that native code did not consume opens the native menu instead of the
	    // framework one.
	    if (keyCode == KeyEvent.KEYCODE_MENU && keyAction == KeyEvent.ACTION_UP)
	    {
	        nativeOnMenuEvent();
	        return true;
	    }

	    return super.dispatchKeyEvent(event);
	}

	public static float convertDpToPixel(float dp, Context context)
	{
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by densityDpi / 160. Example: 15 dp at 420 dpi gives 15 × 2.625 = 39.375 px.
        return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

	public void showKeyboard(final View view, long pKeyboardProxySrc)
	{
        // Nothing happens while a transition is being polled or the keyboard is already up; in
        // those cases the proxy handle is left unchanged.
        if(mKeyboardLayoutCheckStartTime != 0)
            return;

        if(isKeyboardShowing())
            return;

        pKeyboardProxy=pKeyboardProxySrc;

        InputMethodManager keyboard = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        boolean bWasFocusable = view.isFocusable();
        // This also makes the view focusable, so requestFocus can succeed; its earlier focusable
        // state is put back at the end.
        view.setFocusableInTouchMode(true);

        if(view.requestFocus())
            keyboard.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);

        layoutWhenKeyboardIsDoneMoving();

        view.setFocusable(bWasFocusable);
	}

    private void hideKeyboard(final View view)
    {
        // Same gate as the show methods: this is a no-op during a tracked transition or when no
        // keyboard is detected.
        if(mKeyboardLayoutCheckStartTime != 0)
            return;

        if(!isKeyboardShowing())
            return;

        ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);

        layoutWhenKeyboardIsDoneMoving();
    }

    public void showKeyboard()
    {
        if(mKeyboardLayoutCheckStartTime != 0)
            return;

        if(isKeyboardShowing())
            return;

        // Clearing the hidden field first means text typed into it starts fresh for each keyboard
        // session.
        mHiddenTextEdit.setText("");
        mHiddenTextEdit.requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Up to API 30 the keyboard is toggled with SHOW_FORCED; later versions ask to show it for
        // the currently focused view instead.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R)
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
        else
            imm.showSoftInput(getWindow().getCurrentFocus(), InputMethodManager.RESULT_SHOWN);

        layoutWhenKeyboardIsDoneMoving();
    }

    public void hideKeyboard()
    {
        if(mKeyboardLayoutCheckStartTime != 0)
            return;

        if(!isKeyboardShowing())
            return;

        ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        // Uses the decor view's token, so it works no matter which view holds focus.
        layoutWhenKeyboardIsDoneMoving();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // On release, a focused real EditText (not the hidden field) loses focus and the keyboard
        // hides when the touch falls outside its visible rect grown by 15 dp on each side. The
        // event is still dispatched afterwards.
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            View v = getCurrentFocus();

            if (v instanceof EditText && !(v instanceof LJHiddenTextEdit))
            {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);

                // Example: at 420 dpi the margin is 39.375 px, so a left edge at 100 becomes
                // (int)60.625 = 60.
                outRect.left = (int)(outRect.left - LJNativeActivity.convertDpToPixel(15, this));
                outRect.top = (int)(outRect.top - LJNativeActivity.convertDpToPixel(15, this));
                outRect.right = (int)(outRect.right + LJNativeActivity.convertDpToPixel(15, this));
                outRect.bottom = (int)(outRect.bottom + LJNativeActivity.convertDpToPixel(15, this));

                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY()))
                {
                    v.clearFocus();
                    hideKeyboard(v);
                }
            }
        }

        return super.dispatchTouchEvent(event);
    }

	@Override
	public Intent getIntent()
	{
		Intent intent = super.getIntent();
		// Only the returned copy has ACTION_VIEW in place of the alternate action; the stored
		// intent itself is not changed.
		if(intent.getAction() != null)
		{
			if(intent.getAction().equals("org.chromium.arc.intent.action.VIEW"))
			{
				Intent newIntent = new Intent(intent);
				newIntent.setAction(Intent.ACTION_VIEW);

				return newIntent;
			}
		}

		return intent;
	}

    /**
     * The framework gets a copy with the alternate action rewritten to ACTION_VIEW, but setIntent
     * stores the original, which getIntent normalizes when it is read. For both VIEW forms the
     * data string is sent to native code; for any other action, native code gets null.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
    	String new_url = null;

		if(intent.getAction() != null)
		{
			if(intent.getAction().equals("org.chromium.arc.intent.action.VIEW"))
			{
				Intent newIntent = new Intent(intent);
				newIntent.setAction(Intent.ACTION_VIEW);

				super.onNewIntent(newIntent);
				new_url = intent.getDataString();
			}
			else
				super.onNewIntent(intent);
		}
		else
			super.onNewIntent(intent);

		setIntent(intent);

		if(intent.getAction() != null)
		{
			if(intent.getAction().equals("android.intent.action.VIEW"))
			{
				new_url = intent.getDataString();
			}
		}

        nativeOnNewIntent(new_url);
    }
    
    
    @Override
    public void onUserLeaveHint()
    {
        // Each lifecycle hook below calls super first and then informs native code.
        super.onUserLeaveHint();
        nativeOnUserLeaveHint();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        nativeOnStart();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        nativeOnStop();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();   
        nativeOnPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        nativeOnResume();
    }
    
    @Override
    protected void onRestart()
    {
        super.onRestart();
        nativeOnRestart();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        nativeOnDestroy();

        // The wake lock is torn down after native code has handled destruction.
        wakeLock.Destroy();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

	    // Native code learns of the change only at the next global layout, once views reflect the
	    // new configuration; the listener removes itself so it fires once. The permanent listener
	    // from onCreate also runs on that same pass.
	    mDefaultView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
    {
        @Override
            public void onGlobalLayout()
                    {
                       nativeOnConfigurationChanged(newConfig);
                       mDefaultView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
        });
    }

    @Override
	public void onBackPressed()
	{
		// With the keyboard open, Back only hides it. Otherwise native code decides on a later
		// message-loop pass, and the activity finishes only if nativeOnBackPressed returns true.
		// super is never called, so Back never finishes the activity by default.
		if(isKeyboardShowing())
		{
			hideKeyboard();
		}
		else
		{
			// Let native code decide on a later pass of the message loop whether to finish
			new Handler().post(new Runnable()
			{
				@Override
				public void run()
				{
					if(nativeOnBackPressed())
						finish();
				}
			});
		}
	}

    /**
     * Only the first item with this id changes, and unknown ids are ignored. The flag is read when
     * a menu is built, so menus already showing do not update.
     */
    public void enableMenuItem(int id, boolean bEnabled)
    {
        Enumeration<LJMenuItem> it = mMainMenu.elements();
        while(it.hasMoreElements())
        {
            LJMenuItem mi = it.nextElement();
            if(mi.id==id)
            {
                mi.enabled = bEnabled;
                break;
            }
        }
    }

    /**
     * Returns false for an id not in the list.
     */
    public boolean isMenuItemEnabled(int id)
    {
        Enumeration<LJMenuItem> it = mMainMenu.elements();
        while(it.hasMoreElements())
        {
            LJMenuItem mi = it.nextElement();
            if(mi.id==id)
                return mi.enabled;
        }

        return false;
    }

    /**
     * Holds the most recent popup; item clicks dismiss this instance.
     */
    private PopupWindow popup;

    public void showMenu(final Context context, View v)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.popup_menu, null);

        ScrollView menuLayout = layout.findViewById(R.id.popup_layout);
        LinearLayout menuLayoutContent = layout.findViewById(R.id.popup_content);

        // The scroll view from the inflated layout becomes the popup content, wrapped to its
        // items' size.
        popup = new PopupWindow(menuLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        addMenu(context, menuLayoutContent);

        popup.setTouchable(true);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        // Focusable and outside-touchable with a background drawable let a touch outside the popup
        // dismiss it.
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAsDropDown(v);
    }

    /**
     * Items with id <= 0 are skipped, as in onCreateOptionsMenu. Each TextView carries its item id
     * as its view id, which the click handler reads back through v.getId().
     */
    private void addMenu(final Context context, LinearLayout menuLayoutContent)
    {
        Enumeration<LJMenuItem> it = mMainMenu.elements();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are raw pixels (5 left/right, 10 top/bottom), and one params object is shared by
        // every row.
        params.setMargins(5, 10, 5, 10);

        while(it.hasMoreElements())
        {
            LJMenuItem mi = it.nextElement();
            if(mi.id > 0)
            {
                TextView tx = new TextView(context);
                tx.setLayoutParams(params);
                tx.setId(mi.id);
                tx.setText(mi.text);
                tx.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                tx.setEnabled(mi.enabled);

                tx.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        popup.dismiss();
                        nativeOnOptionsItemSelected(mMenuHandler, v.getId());
                    }
                });

                menuLayoutContent.addView(tx);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) //this is the menu button menu
    {
        Enumeration<LJMenuItem> it = mMainMenu.elements();
        while(it.hasMoreElements())
        {
            LJMenuItem mi = it.nextElement();
            // Items with id <= 0 stay out of the system menu; their enabled state is copied once
            // when the menu is built.
            if(mi.id > 0)
                menu.add(Menu.NONE, mi.id, Menu.NONE, mi.text).setEnabled(mi.enabled);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) //this is the menu button menu
    {
        final int itemId = item.getItemId();

        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                nativeOnOptionsItemSelected(mMenuHandler, itemId);
            }
        };

        // Posted so native code runs after the framework's menu callback returns; true is returned
        // at once, whatever native code later reports.
        handler.post(runnable);
        return true;
    }

    @Override
    public void onActivityResult(int req, int result, Intent data)
    {
        super.onActivityResult(req, result, data);

        nativeOnActivityResult(req, result, data);
    }
        
    public void addMenu(int id, String text)
    {
        // New items start in whatever enabled state LJMenuItem gives them; no id check is made.
        mMainMenu.add(new LJMenuItem(id, text));
    }

    public void clearMenu()
    {
        mMainMenu.clear();
    }

    public void setMenuHandler(int menuHandler)
    {
        // The int overload widens to the long field, so both overloads store the same handle.
        mMenuHandler = menuHandler;
    }

    public void setMenuHandler(long menuHandler)
    {
        mMenuHandler = menuHandler;
    }

    public long getActiveWindow(View v)
    {
        // The search starts at the parent, so a tag on v itself is never read.
        View parent = (View)v.getParent();

        while(null!=parent)
        {
            // For a RelativeLayout ancestor, the tag on its first child is checked before the
            // ancestor's own tag. The first tag found must be a Long and becomes the window
            // pointer; if no ancestor up to the root has one, the result is 0.
            if(parent instanceof RelativeLayout)
            {
                RelativeLayout rl = (RelativeLayout)(parent);
                if(rl.getChildCount() > 0)
                {
                    View child = rl.getChildAt(0);
                    Object dlgPtr = child.getTag(R.id.LDIALOG_PTR);
                    if(null!=dlgPtr)
                        return (Long)dlgPtr;
                }
            }

            Object dlgPtr = parent.getTag(R.id.LDIALOG_PTR);
            if(null!=dlgPtr)
                return (Long)dlgPtr;

            // The root view's parent is not a View, so stop there
            ViewParent nextParent = parent.getParent();
            parent = (nextParent instanceof View) ? (View)nextParent : null;
        }

        return 0;
    }

    public void onClickStandardButton(View v)
    {
        long windowPtr = getActiveWindow(v);
        // Uses only the view id, and any tag on the view is ignored; clicks outside a tagged
        // native window are dropped.
        if(0!=windowPtr)
        {
            nativeOnClick(v, windowPtr, v.getId());
        }
    }

    public void onClickControl(View v)
    {
        long windowPtr = getActiveWindow(v);
        if(0!=windowPtr)
        {
            // A tag, when present, must be a String holding a decimal int, and it replaces the
            // view id. Example: tag "42" sends id 42.
            Object tag = v.getTag();

            int id = v.getId();
            if(null!=tag)
                id = Integer.parseInt((String)tag);

            nativeOnClickControl(v, windowPtr, id);
        }
    }

	@Override
	public void onClick(View v)
	{
		// Resolves the id the same way as onClickControl, but reports through nativeOnClick, the
		// same native entry point that onClickStandardButton uses.
		long windowPtr = getActiveWindow(v);
		if(0!=windowPtr)
		{
			Object tag = v.getTag();

			int id = v.getId();
			if(null!=tag)
				id = Integer.parseInt((String)tag);

			nativeOnClick(v, windowPtr, id);
		}
	}

    /**
     * Only setCurrentUser assigns it, so it stays null until that is called.
     */
    private String currentUser;

    String getCurrentUser() { return currentUser; }
    void setCurrentUser(final String userName)
    {
        currentUser = userName;
    }

    public void SetSuspendStandByDeny()
    {
        // Acquire is given this activity; onDestroy later calls Destroy on the same wake lock.
        wakeLock.Acquire(this);
    }

    public void SetSuspendStandByAllow()
    {
        wakeLock.Release();
    }

    public void SetDisplaySleepDeny()
    {
        // FLAG_KEEP_SCREEN_ON holds only while this window is visible, and it needs no extra
        // permission.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void SetDisplaySleepAllow()
    {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        // Also reached from super.dispatchKeyEvent for events native code declined in
        // dispatchKeyEvent.
        if (nativeOnKeyDown(keyCode, event))
            return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event)
    {
        if (nativeOnKeyUp(keyCode, event))
            return true;

        return super.onKeyUp(keyCode, event);
    }

    public void requestNewInterstitial(final String adUnitId, final String adKeyword)
    {
    }

    public void showInterstitialAd()
    {
    }

    private void initInterstitial(final String adUnitId)
    {
    }

    /**
     * Each call appends one line to the buffer and shows the whole text again, building the panel
     * on first use.
     */
    public void showDebugText(final String sDebugText)
    {
        // The first call builds the panel: the text in a scroll view, and a button that hides both.
        if (mDebugTextEdit == null)
        {
            sDebugBufferedText = new StringBuffer();
            mDebugTextEdit = new TextView(this);
            mDebugScrollView = new ScrollView(this);
            mDebugScrollView.addView(mDebugTextEdit);
            mDebugCloseBttn = new Button(this);
            mDebugCloseBttn.setText("Close");
            mDebugCloseBttn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A text height of 0 reads as closed (layoutDebugControl(), isDebugControlOpen).
                    mDebugTextEdit.setHeight(0);
                    layoutDebugControl(false);
                }
            });
            // Both views are added over the existing content, and layoutDebugControl(true) then
            // positions them.
            addContentView(mDebugScrollView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addContentView(mDebugCloseBttn, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mHasDebugControlBeenOpened = true;
        }

        sDebugBufferedText.append(sDebugText).append('\n');
        mDebugTextEdit.setText(sDebugBufferedText);
        // The close button's setHeight(0) set the max height to 0, so lifting it here lets the
        // text grow again when a new line arrives.
        mDebugTextEdit.setMaxHeight(Integer.MAX_VALUE);
        layoutDebugControl(true);
    }

    /**
     * These are bound by the library that onCreate loads; calling one before loading throws the
     * UnsatisfiedLinkError that onCreate catches.
     */
    public native void     nativeOnActivityResult(int req, int result, Intent data);
    public native boolean  nativeOnKeyDown(int keyCode, KeyEvent event);
    public native boolean  nativeOnKeyUp(int keyCode, KeyEvent event);
    public native void     nativeOnMenuEvent();
    public native void     nativeOnCreate();
    public native void     nativeOnStart();
    public native void     nativeOnStop();
    public native void     nativeOnPause();
    public native void     nativeOnResume();
    public native void     nativeOnRestart();
    public native void     nativeOnDestroy();
    public native void     nativeOnConfigurationChanged(Configuration newConfig);
    public native boolean  nativeOnOptionsItemSelected(long menuHandler, int itemId);
    public native boolean  nativeOnBackPressed();
    /**
     * pref receives the pKeyboardProxy handle.
     */
    public native void     nativeOnKeyboardProxyReceivedKey(int keyCode, KeyEvent event, long pref);
    public native void     nativeOnNewIntent(final String szUrl);
    public native void     nativeOnClick(View view, long dialogPtr, int id);
    public native void     nativeOnClickControl(View view, long dialogPtr, int id);
    public native void     nativeOnUserLeaveHint();
    /**
     * grantResult is the first entry from the framework's grant array, and numRequested is the
     * number of permissions in the request.
     */
    public native void     nativeOnRequestPermissionsResult(int grantResult, int numRequested);
}
