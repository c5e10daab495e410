/*
 * Picks a language at launch, installs the matching on-demand module, and hands off to the native
 * main activity once that module's library is loaded. onCreate takes the code saved in the
 * "LanguageSettings" preferences, or else the device language, and falls back to English when the
 * code is not in arrLanguageCodes. ProcessModuleInstallation switches the app locale, builds both
 * dialogs, and registers success, failure and state listeners on the installer before it starts
 * the install. The INSTALLED state leads to StartMainActivity, which loads and checks the native
 * library, falling back to English, and then launches LJNativeActivity. A first failure offers a
 * retry or English; after a retry, a failure counts down three seconds and then installs English.
 */
package com.midadex.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.android.play.core.splitinstall.SplitInstallException;
import com.google.android.play.core.splitinstall.SplitInstallHelper;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallErrorCode;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;
import com.midadex.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

public class LJSplashScreenLanguageSelection extends Activity
{
    /**
     * Session id from the installer's success callback; state updates from any other session are
     * ignored.
     */
    int iSessionId = 0;
    /**
     * Read from the activity meta-data. It stays true when there is no meta-data, and becomes
     * false when meta-data exists without the key, since Bundle.getBoolean defaults to false.
     */
    boolean bDarkTheme = true;
    /**
     * Set once the user picks Retry, so every later failure, English ones included, skips the
     * alert and goes to the countdown.
     */
    boolean bRetry = false;
    /**
     * Countdown steps taken so far; each step fills a third of the failure bar.
     */
    int iProgressBarStatus = 0;
    /**
     * Code of the last module reported as INSTALLED; StartMainActivity falls back to English when
     * the code it is given differs from this.
     */
    private String szLanguageCodeInstalled = "en";
    /**
     * Fallback code used when the chosen library cannot be loaded or verified.
     */
    private final static String EN_BUILD = "en";

    private LJDynamicModuleInstaller moduleInstaller = null;
    private LJSplashScreenProgressDialog progressDialog = null;
    private LJFailInstallProgressDialog progressDialogFailInstall = null;
    private CountDownTimer failInstallTimer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // One installer serves every attempt; each call of ProcessModuleInstallation sets its
        // listeners again and starts a new install on it.
        moduleInstaller = new LJDynamicModuleInstaller(this);

        try
        {
            Log.d("NCH", "LJSplashScreenLanguageSelection Checking dark theme.");
            // Meta-data of this activity's manifest entry; a NameNotFoundException leaves the dark
            // theme at its default.
            Bundle meta = this.getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
            if (meta != null)
            {
                Log.d("NCH", "LJSplashScreenLanguageSelection Getting dark theme flag.");
                bDarkTheme = meta.getBoolean("languagePickerDarkTheme");
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {

        }

        String szLanguageCode;
        // The empty default means no code has been saved yet, so the device language is used.
        if (GetLanguageCode().equals(""))
        {
            // getLocales exists from API 24; older systems expose only the single locale field.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                szLanguageCode = this.getResources().getConfiguration().getLocales().get(0).getLanguage();
            else
                szLanguageCode = this.getResources().getConfiguration().locale.getLanguage();
 
            // Japanese and Chinese are kept as "jp" and "cn", the codes used in arrLanguageCodes
            // and in the module and library names built from the code, such as app_jp and
            // native-activity-jp.
            if (szLanguageCode.equals("ja"))
                szLanguageCode = "jp";
            else if (szLanguageCode.equals("zh"))
                szLanguageCode = "cn";

            Log.d("NCH", "LJSplashScreenLanguageSelection::onCreate Language Code auto-detected: " + szLanguageCode);
        }
        else
        {
            szLanguageCode = GetLanguageCode();
            Log.d("NCH", "LJSplashScreenLanguageSelection::onCreate Language code retrieved in cache: " + szLanguageCode);
        }

        final String szLangCodeLocalList[] = this.getResources().getStringArray(R.array.arrLanguageCodes);
        // A code missing from the bundled list, such as a device set to a language the app does
        // not ship, installs English instead.
        if (Arrays.asList(szLangCodeLocalList).contains(szLanguageCode))
            ProcessModuleInstallation(szLanguageCode);
        else
        {
            ProcessModuleInstallation("en");
        }
    }

    private void ProcessModuleInstallation(final String szLanguageCode)
    {
        // Reverses the onCreate mapping so Locale gets standard codes: "jp" becomes "ja", "cn"
        // becomes "zh", and any other code passes through unchanged.
        String szLibraryLanguageName = (szLanguageCode.equals("jp") ? "ja" : (szLanguageCode.equals("cn") ? "zh" : szLanguageCode));

        Locale locale = new Locale(szLibraryLanguageName);
        // The locale is switched before the dialogs are built, so their strings and the failure
        // alert appear in the language being installed.
        Locale.setDefault(locale);
        Resources resources = this.getResources();
        Configuration configuration = resources.getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            configuration.setLocale(locale);
        else
            configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        // New dialogs are built on every call, including retries and the English fallback, so the
        // listeners below work on the current pair.
        progressDialog = new LJSplashScreenProgressDialog(this, bDarkTheme);
        progressDialogFailInstall = new LJFailInstallProgressDialog(this, bDarkTheme);
        // The failure handlers read the owner activity before they show or dismiss a dialog.
        progressDialog.setOwnerActivity(this);
        progressDialogFailInstall.setOwnerActivity(this);

        // When the SplitInstallManager was successfully created.
        moduleInstaller.setOnSuccessListener(new OnSuccessListener<Integer>()
        {
            @Override
            public void onSuccess(Integer iCurSessionId)
            {
                Log.d("NCH", "LJSplashScreenLanguageSelection::ProcessModuleInstallation::onSuccess Installer initialization succeeded.");
                // Stored so onStateUpdate can drop updates that belong to other sessions.
                iSessionId = iCurSessionId;
            }
        });

        // When the SplitInstallManager failed to be created.
        moduleInstaller.setOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(Exception e)
            {
                Log.d("NCH", "LJSplashScreenLanguageSelection::ProcessModuleInstallation::onFailure Exception: " + e.getMessage());

                Activity activity = progressDialog.getOwnerActivity();
                // The progress dialog is only dismissed while its activity is not destroyed, so a
                // failure that arrives late leaves a dead window alone.
                if (activity != null && !activity.isDestroyed())
                {
                    if (progressDialog != null && progressDialog.isShowing())
                    {
                        progressDialog.setProgress(0);
                        progressDialog.dismiss();
                    }
                }

                // Generic message, replaced only for insufficient storage and network errors;
                // other error codes and other exception types keep it.
                String szErrorMessage = LJSplashScreenLanguageSelection.this.getResources().getString(R.string.L_SPLASHSCREEN_InstallationFailed);
                if (e instanceof SplitInstallException)
                {
                    SplitInstallException splitException = (SplitInstallException) e;
                    int iErrorCode = splitException.getErrorCode();
                    switch (iErrorCode)
                    {
                        case SplitInstallErrorCode.INSUFFICIENT_STORAGE:
                            szErrorMessage = LJSplashScreenLanguageSelection.this.getResources().getString(R.string.L_SPLASHSCREEN_InstallationFailedInsufficientStorage);
                            break;
                        case SplitInstallErrorCode.NETWORK_ERROR:
                            szErrorMessage = LJSplashScreenLanguageSelection.this.getResources().getString(R.string.L_SPLASHSCREEN_InstallationFailedInternetConnection);
                            break;
                    }
                }

                // The first failure asks the user; after a retry the app no longer asks and moves
                // to English on its own.
                if (!bRetry)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LJSplashScreenLanguageSelection.this);

                    builder.setTitle(R.string.L_SPLASHSCREEN_InstallationFailedAlertTitle);
                    builder.setMessage(szErrorMessage);
                    // Retry sets bRetry before reinstalling the same code, so a second failure
                    // takes the countdown path.
                    builder.setNeutralButton(R.string.L_SIPTEST_Retry, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Log.d("NCH", "Clicked Retry");
                            bRetry = true;
                            ProcessModuleInstallation(szLanguageCode);
                        }
                    });
                    builder.setPositiveButton(R.string.L_SPLASHSCREEN_UseEnglishVer, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            ProcessModuleInstallation("en");
                        }
                    });

                    AlertDialog alert = builder.create();
                    // Not cancelable, so the alert closes only through Retry or English, and each
                    // of these starts a new install.
                    alert.setCancelable(false);
                    alert.show();
                }
                else
                {
                    Activity activityFailInstall = progressDialogFailInstall.getOwnerActivity();
                    // The failure dialog is shown only while its activity is neither finishing nor
                    // destroyed.
                    if (activityFailInstall != null && !activityFailInstall.isFinishing() && !activityFailInstall.isDestroyed())
                    {
                        if (progressDialogFailInstall != null && !progressDialogFailInstall.isShowing())
                            progressDialogFailInstall.show();
                    }

                    iProgressBarStatus = 0;
                    // Three seconds in one-second ticks. Each tick adds a third to the bar, for
                    // example 1 * 100 / 3 = 33 and then 66, and onFinish sets 100 before the
                    // English install starts.
                    failInstallTimer = new CountDownTimer(3000, 1000)
                    {
                        public void onTick(long millisUntilFinished)
                        {
                            iProgressBarStatus++;
                            if (progressDialogFailInstall != null)
                            {
                                progressDialogFailInstall.setProgress(iProgressBarStatus * 100 / 3);
                            }
                        }
                        public void onFinish()
                        {
                            iProgressBarStatus++;

                            Activity activity = progressDialogFailInstall.getOwnerActivity();
                            if (activity != null && !activity.isDestroyed())
                            {
                                if (progressDialogFailInstall != null && progressDialogFailInstall.isShowing())
                                {
                                    progressDialogFailInstall.setProgress(100);
                                    progressDialogFailInstall.dismiss();
                                }
                            }

                            // The English install follows the countdown even when the dialog was
                            // not dismissed; only cancelling the timer in onDestroy stops it.
                            ProcessModuleInstallation("en");
                        }
                    };
                    failInstallTimer.start();
                }
            }
        });

        moduleInstaller.setOnStateUpdateListener(new SplitInstallStateUpdatedListener()
        {
            @Override
            public void onStateUpdate(SplitInstallSessionState state)
            {
                // Failed and canceled states are dropped here, before the session check, so this
                // listener never reacts to them.
                switch (state.status())
                {
                    case SplitInstallSessionStatus.FAILED:
                    case SplitInstallSessionStatus.CANCELED:
                        return;
                }

                if (state.sessionId() != iSessionId)
                    return;

                switch (state.status())
                {
                    case SplitInstallSessionStatus.DOWNLOADING:
                        // The dialog first appears on the first download update, not when the
                        // install is started.
                        if (!progressDialog.isShowing())
                            progressDialog.show();

                        // A total of zero shows 0 rather than dividing by it.
                        int iTotalBytesToDownload = (int) state.totalBytesToDownload();

                        if (iTotalBytesToDownload == 0)
                            progressDialog.setProgress(0);
                        else
                        {
                            // Downloading fills only the first half of the bar; for example, 30 of
                            // 60 bytes gives 30 * 50 / 60 = 25. DOWNLOADED then sets 50 and
                            // INSTALLING sets 75.
                            int iProgress = (int) (state.bytesDownloaded() * 50 / state.totalBytesToDownload());
                            progressDialog.setProgress(iProgress);
                            Log.d("NCH", "LJSplashScreenLanguageSelection::ProcessModuleInstallation::onStateUpdate Downloading Module: " + iProgress + "%");
                        }

                        break;
                    case SplitInstallSessionStatus.DOWNLOADED:
                        progressDialog.setProgress(50);

                        Log.d("NCH", "LJSplashScreenLanguageSelection::ProcessModuleInstallation::onStateUpdate app_" + szLanguageCode + " module was downloaded.");
                        break;

                    case SplitInstallSessionStatus.INSTALLING:
                        progressDialog.setProgress(75);

                        Log.d("NCH", "LJSplashScreenLanguageSelection::ProcessModuleInstallation::onStateUpdate app_" + szLanguageCode + " module was installing.");
                        break;

                    case SplitInstallSessionStatus.INSTALLED:
                        progressDialog.setProgress(100);
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();

                        // Recorded before the module check so StartMainActivity can compare it
                        // with the code it is asked to load.
                        szLanguageCodeInstalled = szLanguageCode;

                        Log.d("NCH", "LJSplashScreenLanguageSelection::ProcessModuleInstallation::onStateUpdate app_" + szLanguageCode + " module was installed.");

                        Set<String> modules = moduleInstaller.getInstalledModules();
                        if(modules.size()>0)
                            Log.d("NCH", "LJSplashScreenLanguageSelection::ProcessModuleInstallation::onStateUpdate Installed Modules: " + Arrays.deepToString(modules.toArray()));

                        // The module name is "app_" plus the code, such as app_fr. If the
                        // installer does not list it, the splash stays open with its dialog
                        // dismissed and the main activity is not started.
                        if(!modules.contains("app_"+ szLanguageCode))
                        {
                            Log.d("NCH", "LJSplashScreenLanguageSelection::ProcessModuleInstallation::onStateUpdate app_" + szLanguageCode + " wasn't installed unable to proceed.");
                            return;
                        }

                        StartMainActivity(szLanguageCode);
                        break;

                }
            }
        });

        moduleInstaller.startModuleInstallationProcess(szLanguageCode);
    }


    /**
     * Scans /proc/<pid>/maps for a line ending in the name plus ".so". For example,
     * "native-activity-fr" matches a mapped path ending in libnative-activity-fr.so. A maps file
     * that cannot be opened or read gives false.
     */
    private boolean isLibraryInstalled(String szLibraryName)
    {
        boolean bIsInstalled = false;

        try
        {
            int iPID = android.os.Process.myPid();
            String szMapsFilePath = "/proc/" + iPID + "/maps";

            BufferedReader reader = new BufferedReader(new FileReader(szMapsFilePath));
            String szLine = "";

            while ((szLine = reader.readLine()) != null)
            {
                if (szLine.endsWith(szLibraryName + ".so"))
                {
                    bIsInstalled = true;
                    break;
                }
            }
            reader.close();
        }
        catch (FileNotFoundException e)
        {
            Log.d("NCH", "LJSplashScreenLanguageSelection::isLibraryInstalled Map file not found.");
        }
        catch (IOException e)
        {
            Log.d("NCH", "LJSplashScreenLanguageSelection::isLibraryInstalled Can't read the map file.");
        }

        return bIsInstalled;
    }

    /**
     * Saves the code, then loads and checks native-activity-<code>. If any check fails, it loads
     * the English library and saves English before launching LJNativeActivity with the final code
     * as the "LanguageCode" extra.
     */
    private void StartMainActivity(String szLanguageCode)
    {
        //Save language code
        SaveLanguageCode(szLanguageCode);

        Context appContext = getApplicationContext();
        try
        {
            // A new package context for this app is used both to load the library and to target
            // the activity; if it cannot be created, the application context is kept.
            appContext = appContext.createPackageContext(appContext.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.d("NCH", "Cannot create new context. Error: " + e.getMessage());
        }

        boolean bLoadFailed = false;

        try
        {
            //Load library
            Log.d("NCH", "LJSplashScreenLanguageSelection::StartMainActivity Loading native-activity-" + szLanguageCode + ".so library.");
            SplitInstallHelper.loadLibrary(appContext, "native-activity-" + szLanguageCode);
        }
        catch (UnsatisfiedLinkError err)
        {
            Log.d("NCH", "LJSplashScreenLanguageSelection::StartMainActivity Can't load the library properly. Error: " + err.getMessage());
            bLoadFailed = true;
        }

        // Calling the native method throws UnsatisfiedLinkError when no loaded library provides
        // it, so this confirms that the load took effect.
        try
        {
            //Test library
            nativeOnTestLibraryLoaded();
        }
        catch (UnsatisfiedLinkError err)
        {
            Log.d("NCH", "LJSplashScreenLanguageSelection::StartMainActivity Call to nativeOnTestLibraryLoaded failed. Library wasn't loaded properly.");
            bLoadFailed = true;
        }

        // Rejects a code other than the one last reported as INSTALLED, for example a request for
        // "fr" while the recorded code is still the default "en".
        if (szLanguageCodeInstalled.compareTo(szLanguageCode) != 0)
        {
            Log.d("NCH", "LJSplashScreenLanguageSelection::StartMainActivity Installed language code doesn't match the current language code. Installed language code: " + szLanguageCodeInstalled + " Current language code: " + szLanguageCode);
            bLoadFailed = true;
        }

        // Also falls back when the library loaded but does not appear in the process maps.
        if (bLoadFailed || !isLibraryInstalled("native-activity-" + szLanguageCode))
        {
            //Roll back to English module and save language code
            SplitInstallHelper.loadLibrary(appContext, "native-activity-"+EN_BUILD);
            SaveLanguageCode(EN_BUILD);
            szLanguageCode = EN_BUILD;
        }

        //Launch main activity
        Intent intent = new Intent(getIntent());
        intent.setClass(appContext, LJNativeActivity.class);
        intent.putExtra("LanguageCode", szLanguageCode);
        // With CLEAR_TOP and SINGLE_TOP, an existing LJNativeActivity in the task is brought to
        // the top and reused instead of a new one being stacked.
        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // Closes the splash so that back from the main activity does not return here.
        finishAfterTransition();
    }


    /**
     * Writes only when the value changes; apply saves in the background.
     */
    private void SaveLanguageCode(String szLanguageCode)
    {
        if (GetLanguageCode().equals(szLanguageCode))
            return;

        SharedPreferences preferences = getSharedPreferences("LanguageSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("LanguageCode", szLanguageCode);
        editor.apply();
    }

    private String GetLanguageCode()
    {
        SharedPreferences preferences = getSharedPreferences("LanguageSettings", Context.MODE_PRIVATE);
        return preferences.getString("LanguageCode", "");
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Makes the code and resources of split modules installed on demand available to this
        // activity.
        SplitCompat.install(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        if (progressDialogFailInstall != null && progressDialogFailInstall.isShowing())
            progressDialogFailInstall.dismiss();

        // A countdown still running would start another installation on this destroyed activity.
        if (failInstallTimer != null)
            failInstallTimer.cancel();

        moduleInstaller.unregisterListener();
    }

    @Override
    protected void onStop()
    {
        // Stopping also dismisses both dialogs and unregisters the installer listener, just as
        // onDestroy does.
        super.onStop();

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        if (progressDialogFailInstall != null && progressDialogFailInstall.isShowing())
            progressDialogFailInstall.dismiss();

        moduleInstaller.unregisterListener();
    }

    /**
     * Used only as a probe in StartMainActivity; it resolves only after a library that implements
     * it is loaded.
     */
    public native void nativeOnTestLibraryLoaded();
}
