/*
 * Passes Android's connect and disconnect callbacks for the in-app billing service to native code,
 * first wrapping the raw binder as an IInAppBillingService so native code gets a typed interface.
 */
package com.midadex.library;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

class LJGoogleBillingServiceConnection implements ServiceConnection
{
	public LJGoogleBillingServiceConnection()
	{
		
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		nativeOnGBOnServiceDisconnected();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		nativeOnGBOnServiceConnected( IInAppBillingService.Stub.asInterface( service ) );		
	}

	public native void nativeOnGBOnServiceConnected( IInAppBillingService aBillingService );
	public native void nativeOnGBOnServiceDisconnected();
	
	/**
	 * Loads the library when the class loads, before any native method is called.
	 */
	static
	{
		System.loadLibrary("native-activity");
	}	
};
