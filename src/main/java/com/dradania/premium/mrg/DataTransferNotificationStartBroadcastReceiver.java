/*
 * Java-side broadcast receiver whose onReceive is passed to a native method implemented by the
 * managed MRG.Droid type under the Mono for Android runtime. Class loading registers the type and
 * its method table first. refList holds Java references that the runtime adds, keeping them
 * reachable until it clears them.
 */
package com.dradania.premium.mrg;

import android.content.BroadcastReceiver;

import mono.android.IGCUserPeer;

public class DataTransferNotificationStartBroadcastReceiver extends BroadcastReceiver
	implements
		IGCUserPeer
{
	
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
	
	public static final String __md_methods;
	static {
		// Entry format is native name, JNI signature and managed handler name, each entry ending
		// in a newline.
		__md_methods = 
			"n_onReceive:(Landroid/content/Context;Landroid/content/Intent;)V:GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("MRG.Droid.DataTransferNotificationStartBroadcastReceiver, MRG.Droid", DataTransferNotificationStartBroadcastReceiver.class, __md_methods);
	}
	
	
	public DataTransferNotificationStartBroadcastReceiver ()
	{
		super ();
		// Activation of the managed peer is skipped when a subclass is being constructed.
		if (getClass () == DataTransferNotificationStartBroadcastReceiver.class)
			mono.android.TypeManager.Activate ("MRG.Droid.DataTransferNotificationStartBroadcastReceiver, MRG.Droid", "", this, new java.lang.Object[] {  });
	}
	
	public void onReceive (android.content.Context p0, android.content.Intent p1)
	{
		n_onReceive (p0, p1);
	}
	
	private native void n_onReceive (android.content.Context p0, android.content.Intent p1);
	
}
