/*
 * Creates one partial wake lock on the first Acquire and acquires it only when it is not already
 * held. Release drops the lock if it is held. Destroy releases it and forgets it, so the next
 * Acquire creates a new lock.
 */
package com.midadex.library;

import android.content.Context;
import android.os.PowerManager;

/**
 * A partial wake lock that keeps the CPU running while it is held.
 */
public class LJWakeLock
{
    private PowerManager.WakeLock wakeLock = null;

    public void Acquire(Context context)
    {
        if (wakeLock == null)
        {
            PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "midadex:LJWakeLock");
        }

        if (!wakeLock.isHeld())
            wakeLock.acquire();
    }

    public void Release()
    {
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
    }

    public void Destroy()
    {
        Release();
        wakeLock = null;
    }
}
