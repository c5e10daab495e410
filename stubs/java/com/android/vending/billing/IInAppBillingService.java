/*
 * Plain stand-in for Google Play billing's AIDL interface IInAppBillingService, which no registry
 * serves. It holds only what this project calls: Stub.asInterface(IBinder), which wraps a service
 * binder as the typed interface. Billing itself is not rebuilt.
 */
package com.android.vending.billing;

import android.os.IBinder;
import android.os.IInterface;

public interface IInAppBillingService extends IInterface
{
    abstract class Stub extends android.os.Binder implements IInAppBillingService
    {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public static IInAppBillingService asInterface(IBinder binder)
        {
            if (binder == null)
                return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService)
                return (IInAppBillingService)local;
            return new Proxy(binder);
        }

        private static class Proxy implements IInAppBillingService
        {
            private final IBinder remote;

            Proxy(IBinder _remote)
            {
                remote = _remote;
            }

            @Override
            public IBinder asBinder()
            {
                return remote;
            }
        }
    }
}
