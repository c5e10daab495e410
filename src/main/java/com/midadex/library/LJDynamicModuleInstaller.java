/*
 * Requests one language module through Play's SplitInstallManager and passes the outcome to three
 * listeners set by the caller. The module name is "app_" followed by the code. The success and
 * failure listeners are attached to each startInstall task. The state listener is registered with
 * the manager itself, so it has to be set before startModuleInstallationProcess to hear that
 * request's progress, and it keeps hearing updates until unregisterListener runs. A module that is
 * already installed gets session 0 and a synthesized INSTALLED state, so callers can wait on the
 * state listener in both cases.
 */
package com.midadex.library;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;

import java.util.Collections;
import java.util.Set;

/**
 * Installs the "app_<code>" module through Play's SplitInstallManager and hands its results to the
 * listeners the splash screen sets.
 */
public class LJDynamicModuleInstaller
{
    private final SplitInstallManager splitInstallManager;
    private OnSuccessListener<Integer> onSuccessListener = null;
    private OnFailureListener onFailureListener = null;
    /**
     * The one state listener this object keeps registered with the manager.
     * setOnStateUpdateListener and unregisterListener keep this field and the manager's
     * registration in step.
     */
    private SplitInstallStateUpdatedListener onStateUpdateListener = null;

    public LJDynamicModuleInstaller(Context context)
    {
        splitInstallManager = SplitInstallManagerFactory.create(context);
    }

    public void setOnSuccessListener(OnSuccessListener<Integer> listener)
    {
        onSuccessListener = listener;
    }

    public void setOnFailureListener(OnFailureListener listener)
    {
        onFailureListener = listener;
    }

    /**
     * Replaces the registered state listener, so each installation attempt has just one. Once
     * unregistered, no state reaches it.
     */
    public void setOnStateUpdateListener(SplitInstallStateUpdatedListener listener)
    {
        unregisterListener();
        onStateUpdateListener = listener;
        // Registered on the manager rather than on the task, so it goes on receiving session
        // updates after startInstall returns.
        splitInstallManager.registerListener(onStateUpdateListener);
    }

    public void startModuleInstallationProcess(String szLanguageCode)
    {
        // For example, the code "de" asks for the module "app_de".
        final String szModuleName = "app_" + szLanguageCode;
        Log.d("NCH", "LJDynamicModuleInstaller::startModuleInstallationProcess Requesting module " + szModuleName);

        SplitInstallRequest request = SplitInstallRequest.newBuilder().addModule(szModuleName).build();
        splitInstallManager.startInstall(request)
                .addOnSuccessListener(new OnSuccessListener<Integer>()
                {
                    @Override
                    public void onSuccess(Integer iSessionId)
                    {
                        // The caller's success listener gets the session id first. Only after that
                        // may an INSTALLED state be synthesized below.
                        onSuccessListener.onSuccess(iSessionId);

                        // Play answers a request for a module that is already installed with
                        // session 0 and sends no updates, so INSTALLED is reported here.
                        if (iSessionId == 0 && getInstalledModules().contains(szModuleName) && onStateUpdateListener != null)
                            onStateUpdateListener.onStateUpdate(SplitInstallSessionState.create(0, SplitInstallSessionStatus.INSTALLED, 0, 0, 0,
                                    Collections.singletonList(szModuleName), Collections.<String>emptyList()));
                    }
                })
                .addOnFailureListener(onFailureListener);
    }

    public Set<String> getInstalledModules()
    {
        return splitInstallManager.getInstalledModules();
    }

    public void unregisterListener()
    {
        if (onStateUpdateListener != null)
            splitInstallManager.unregisterListener(onStateUpdateListener);
        // The field is cleared even when nothing was registered, so calling this twice does
        // nothing the second time.
        onStateUpdateListener = null;
    }
}
