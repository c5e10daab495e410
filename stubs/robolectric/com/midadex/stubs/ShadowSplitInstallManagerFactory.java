/*
 * Plain stand-in for the Play Store behind Google Play's real feature-delivery library, which has
 * no Play Store to talk to under Robolectric. This Robolectric shadow of
 * SplitInstallManagerFactory.create (listed in robolectric.properties) returns a manager that
 * installs any requested module: on the main looper it sends DOWNLOADING (with bytes), DOWNLOADED,
 * INSTALLING and INSTALLED, and from then on lists the module in getInstalledModules(). A request
 * for modules already installed succeeds at once with session 0 and sends no updates, as Play
 * does. It fails only where a test's own call to failInstallOf says so.
 */
package com.midadex.stubs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.splitinstall.SplitInstallException;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;


import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Implements(SplitInstallManagerFactory.class)
public class ShadowSplitInstallManagerFactory
{
    /** Milliseconds between two updates of a session. */
    public static final int UPDATE_INTERVAL_MS = 100;
    private static final long MODULE_BYTES = 4L << 20;

    // Play keeps these for the whole device, across every manager and launch. Each test runs on a
    // new application, which stands for a new device.
    private static Context device = null;
    private static final Set<String> installedModules = new HashSet<>();
    private static final Map<String, Integer> failingModules = new HashMap<>();
    private static int iLastSessionId = 0;

    /** A test's own call: every later request for this module fails with this error code. */
    public static void failInstallOf(String szModuleName, int iErrorCode)
    {
        onThisDevice();
        failingModules.put(szModuleName, iErrorCode);
    }

    private static void onThisDevice()
    {
        if (device == RuntimeEnvironment.getApplication())
            return;
        device = RuntimeEnvironment.getApplication();
        installedModules.clear();
        failingModules.clear();
        iLastSessionId = 0;
    }

    @Implementation
    protected static SplitInstallManager create(Context context)
    {
        onThisDevice();
        final List<SplitInstallStateUpdatedListener> listeners = new ArrayList<>();
        return (SplitInstallManager)Proxy.newProxyInstance(SplitInstallManager.class.getClassLoader(), new Class<?>[] { SplitInstallManager.class },
                (proxy, method, args) ->
                {
                    switch (method.getName())
                    {
                        case "registerListener":
                            return listeners.add((SplitInstallStateUpdatedListener)args[0]);
                        case "unregisterListener":
                            return listeners.remove(args[0]);
                        case "getInstalledModules":
                            return new HashSet<>(installedModules);
                        case "startInstall":
                            return startInstall((SplitInstallRequest)args[0], listeners);
                    }
                    throw new UnsupportedOperationException("SplitInstallManager." + method.getName() + " is not part of the stand-in");
                });
    }

    private static Task<Integer> startInstall(SplitInstallRequest request, final List<SplitInstallStateUpdatedListener> listeners)
    {
        final List<String> modules = request.getModuleNames();
        for (String szModule : modules)
        {
            if (failingModules.containsKey(szModule))
                return Tasks.forException(new SplitInstallException(failingModules.get(szModule)));
        }
        if (installedModules.containsAll(modules))
            return Tasks.forResult(0);

        final int iSessionId = ++iLastSessionId;
        final long lTotal = MODULE_BYTES * modules.size();
        Handler handler = new Handler(Looper.getMainLooper());
        long[][] updates = {
                { SplitInstallSessionStatus.DOWNLOADING, 0 },
                { SplitInstallSessionStatus.DOWNLOADING, lTotal / 2 },
                { SplitInstallSessionStatus.DOWNLOADING, lTotal },
                { SplitInstallSessionStatus.DOWNLOADED, lTotal },
                { SplitInstallSessionStatus.INSTALLING, lTotal },
                { SplitInstallSessionStatus.INSTALLED, lTotal } };
        for (int i = 0; i < updates.length; i++)
        {
            final int iStatus = (int)updates[i][0];
            final long lDownloaded = updates[i][1];
            handler.postDelayed(() ->
            {
                if (iStatus == SplitInstallSessionStatus.INSTALLED)
                    installedModules.addAll(modules);
                SplitInstallSessionState state = SplitInstallSessionState.create(iSessionId, iStatus, 0, lDownloaded, lTotal, modules, Collections.<String>emptyList());
                for (SplitInstallStateUpdatedListener listener : new ArrayList<>(listeners))
                    listener.onStateUpdate(state);
            }, (long)UPDATE_INTERVAL_MS * (i + 1));
        }
        return Tasks.forResult(iSessionId);
    }
}
