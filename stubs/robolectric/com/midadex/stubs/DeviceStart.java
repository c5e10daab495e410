/*
 * The start: a plain stand-in for the phone that launches the app. It does what a phone does and
 * no more: it launches the manifest's launcher activity, lets the main looper run until that
 * activity asks for another, then launches that one with the intent it gave. The device language
 * is the command's choice, and Process.myPid() answers the JVM's own pid, as on a device.
 *
 *   mvn -q test -Dtest=DeviceStart -Dlanguage=ja -Drobolectric.logging=stdout
 */
package com.midadex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DeviceStart
{
    private static final long WAIT_LIMIT_MS = 60000;

    /** Sets the device language and pid, and answers the launcher's intent from the manifest. */
    public static Intent powerOn(String szLanguage)
    {
        RuntimeEnvironment.setQualifiers("+" + szLanguage);
        ShadowProcess.setPid((int)ProcessHandle.current().pid());
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> launch(Intent intent) throws ClassNotFoundException
    {
        Class<? extends Activity> cls = (Class<? extends Activity>)Class.forName(intent.getComponent().getClassName());
        return (ActivityController<Activity>)Robolectric.buildActivity(cls, intent).setup();
    }

    /** Lets the main looper run what falls due in this many milliseconds. */
    public static void idleFor(long lMillis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lMillis));
    }

    /** Runs the main looper until the activity asks for another; answers that intent, or null. */
    public static Intent waitForNextActivity(Activity activity)
    {
        for (long lWaited = 0; lWaited < WAIT_LIMIT_MS; lWaited += 100)
        {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null)
                return next;
            idleFor(100);
        }
        return null;
    }

    /** Launches the app; answers the activity that its launcher handed off to, created and resumed. */
    public static ActivityController<Activity> startApp(String szLanguage) throws ClassNotFoundException
    {
        Intent next = waitForNextActivity(launch(powerOn(szLanguage)).get());
        ActivityController<Activity> controller = launch(next);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void start() throws ClassNotFoundException
    {
        startApp(System.getProperty("language", "en"));
    }
}
