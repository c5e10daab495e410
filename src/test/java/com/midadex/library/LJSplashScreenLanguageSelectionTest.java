package com.midadex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.midadex.stubs.DeviceStart.idleFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;

import com.google.android.play.core.splitinstall.model.SplitInstallErrorCode;
import com.midadex.R;
import com.midadex.stubs.DeviceStart;
import com.midadex.stubs.ShadowSplitInstallManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LJSplashScreenLanguageSelectionTest
{
    /**
     * Holds the splash controller from the latest launch, so a test can reach that activity after
     * the launch.
     */
    private ActivityController<Activity> splash;

    /**
     * Powers on, launches the splash and runs the looper until the splash starts another activity;
     * answers that intent, or null if none comes within the wait limit.
     */
    private Intent start(String szDeviceLanguage) throws Exception
    {
        splash = DeviceStart.launch(DeviceStart.powerOn(szDeviceLanguage));
        return DeviceStart.waitForNextActivity(splash.get());
    }

    private static String storedCode()
    {
        // Answers the empty string when the splash has stored no code yet.
        return RuntimeEnvironment.getApplication().getSharedPreferences("LanguageSettings", Context.MODE_PRIVATE).getString("LanguageCode", "");
    }

    private static int progressOf(Dialog dialog, int iBarId)
    {
        // Looks the bar up inside the dialog's own views; the cast fails if the id names something
        // other than a ProgressBar.
        return ((ProgressBar)dialog.findViewById(iBarId)).getProgress();
    }

    @Test
    public void startInstallsTheDeviceLanguageAndOpensTheMainActivity() throws Exception
    {
        Intent next = start("de");
        assertEquals(LJNativeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("de", next.getStringExtra("LanguageCode"));
        assertEquals("de", storedCode());
        // has() matches the whole logged line exactly, arguments included.
        assertTrue(NativeLog.has("LJSplashScreenLanguageSelection.nativeOnTestLibraryLoaded()"));
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void retryAfterAFailureFallsBackToEnglishBehindTheThreeSecondFailDialog() throws Exception
    {
        // Set before launching, so the splash's first request for "app_de" fails with a network
        // error.
        ShadowSplitInstallManagerFactory.failInstallOf("app_de", SplitInstallErrorCode.NETWORK_ERROR);
        splash = DeviceStart.launch(DeviceStart.powerOn("de"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.get().getString(R.string.L_SPLASHSCREEN_InstallationFailedAlertTitle), shadowOf(alert).getTitle());
        // The neutral button retries; idleFor(0) runs only what is already due, without moving the
        // clock.
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idleFor(0);

        Dialog failDialog = ShadowDialog.getLatestDialog();
        List<Integer> progress = new ArrayList<>();
        // Progress is read at 0, 1000 and 2000 ms after the retry, giving 33, 66 and 100, a third
        // per second; by 3000 ms the dialog is gone and the hand-off carries "en".
        for (int i = 0; i < 3; i++)
        {
            assertTrue(failDialog.isShowing());
            progress.add(progressOf(failDialog, R.id.idFailInstallProgressBar));
            idleFor(1000);
        }
        assertEquals(Arrays.asList(33, 66, 100), progress);
        assertFalse(failDialog.isShowing());
        assertEquals("en", DeviceStart.waitForNextActivity(splash.get()).getStringExtra("LanguageCode"));
    }

    @Test
    public void aLaterLaunchWithTheModuleInstalledStillOpensTheMainActivity() throws Exception
    {
        // The first start installs the module; on the second start the shadow finds it installed,
        // answers session 0 and sends no updates, and the splash must still hand off.
        start("de");
        assertEquals("de", start("de").getStringExtra("LanguageCode"));
    }

    @Test
    public void theCodeIsTheStoredOneElseTheDevicesMappedToTheAppsCodesElseEnglish() throws Exception
    {
        // Device language to expected code: ja gives jp, zh gives cn, ko has no mapping and gives
        // en, fr gives fr.
        String[][] cases = { { "ja", "jp" }, { "zh", "cn" }, { "ko", "en" }, { "fr", "fr" } };
        for (String[] languageAndCode : cases)
        {
            // Clearing before each case makes the code come from the device language; commit()
            // writes at once, before the next launch reads it.
            RuntimeEnvironment.getApplication().getSharedPreferences("LanguageSettings", Context.MODE_PRIVATE).edit().clear().commit();
            assertEquals(languageAndCode[1], start(languageAndCode[0]).getStringExtra("LanguageCode"));
        }
        // No clear this time, so the "fr" stored by the last case wins over the device's "de".
        assertEquals("fr", start("de").getStringExtra("LanguageCode"));
    }

    @Test
    public void aLibraryNotMappedInTheProcessFallsBackToEnglish() throws Exception
    {
        // powerOn sets the pid to the JVM's own, so the override has to come after it.
        Intent launcher = DeviceStart.powerOn("de");
        // Robolectric's own pid, 0, has no /proc/0/maps to read.
        ShadowProcess.setPid(0);
        DeviceStart.waitForNextActivity(DeviceStart.launch(launcher).get());
        assertEquals("en", storedCode());
    }

    @Test
    public void downloadingFillsHalfTheBarThenDownloadedInstallingAndInstalledGive50_75_100() throws Exception
    {
        DeviceStart.launch(DeviceStart.powerOn("de"));
        List<Integer> progress = new ArrayList<>();
        // The shadow posts six updates at 100 ms steps, so one read per step sees each of them.
        // Downloading maps bytes onto half the bar: 0 of 4 MiB gives 0, 2 MiB gives 25, 4 MiB
        // gives 50. DOWNLOADED stays at 50, INSTALLING gives 75 and INSTALLED gives 100.
        for (int i = 0; i < 6; i++)
        {
            idleFor(ShadowSplitInstallManagerFactory.UPDATE_INTERVAL_MS);
            progress.add(progressOf(ShadowDialog.getLatestDialog(), R.id.idSplashProgressBar));
        }
        assertEquals(Arrays.asList(0, 25, 50, 50, 75, 100), progress);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theFailureAlertNamesStorageAndNetworkErrorsElseAGenericOneAndOffersEnglish() throws Exception
    {
        // Codes and messages pair up by index: storage, network, then any other code with the
        // generic message.
        int[] codes = { SplitInstallErrorCode.INSUFFICIENT_STORAGE, SplitInstallErrorCode.NETWORK_ERROR, SplitInstallErrorCode.INTERNAL_ERROR };
        int[] messages = { R.string.L_SPLASHSCREEN_InstallationFailedInsufficientStorage, R.string.L_SPLASHSCREEN_InstallationFailedInternetConnection, R.string.L_SPLASHSCREEN_InstallationFailed };
        for (int i = 0; i < codes.length; i++)
        {
            // Each round relaunches in the same application and replaces the failing entry, so
            // splash ends up holding the third launch.
            ShadowSplitInstallManagerFactory.failInstallOf("app_de", codes[i]);
            splash = DeviceStart.launch(DeviceStart.powerOn("de"));
            assertEquals(splash.get().getString(messages[i]), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
        // The positive button on the last alert is the offer to go on in English.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("en", DeviceStart.waitForNextActivity(splash.get()).getStringExtra("LanguageCode"));
    }
}
