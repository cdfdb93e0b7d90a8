/*
 * Gives managed code a Java object that satisfies the Adobe AdobeCallback interface. The static
 * initializer binds n_call to the managed handler named in __md_methods, and call forwards the
 * callback's single argument to it. Instances are activated against the managed nested type
 * MainActivity+CoreStartCompletionCallback.
 */
package com.dradania.premium.mrg;

public class MainActivity_CoreStartCompletionCallback
	implements
		mono.android.IGCUserPeer,
		com.adobe.marketing.mobile.AdobeCallback
{
	/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_call:(Ljava/lang/Object;)V:GetCall_Ljava_lang_Object_Handler:Com.Adobe.Marketing.Mobile.IAdobeCallbackInvoker, Adobe.ACPCore.Android\n" +
			"";
		mono.android.Runtime.register ("MRG.Droid.MainActivity+CoreStartCompletionCallback, MRG.Droid", MainActivity_CoreStartCompletionCallback.class, __md_methods);
	}


	public MainActivity_CoreStartCompletionCallback ()
	{
		super ();
		if (getClass () == MainActivity_CoreStartCompletionCallback.class)
			mono.android.TypeManager.Activate ("MRG.Droid.MainActivity+CoreStartCompletionCallback, MRG.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Hands the object it receives to the managed handler unchanged and returns nothing.
	 */
	public void call (java.lang.Object p0)
	{
		n_call (p0);
	}

	private native void n_call (java.lang.Object p0);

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
}
