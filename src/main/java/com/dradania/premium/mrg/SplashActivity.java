/*
 * Activity whose resume and pause handling lives in managed code: onResume and onPause each call a
 * native method that the static initializer binds to a handler listed in __md_methods. It extends
 * AppCompatActivity directly, and its constructors attach a managed peer only when the object's
 * exact class is this one, not a subclass.
 */
package com.dradania.premium.mrg;

public class SplashActivity
	extends androidx.appcompat.app.AppCompatActivity
	implements
		mono.android.IGCUserPeer
{
	/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onResume:()V:GetOnResumeHandler\n" +
			"n_onPause:()V:GetOnPauseHandler\n" +
			"";
		mono.android.Runtime.register ("MRG.Droid.SplashActivity, MRG.Droid", SplashActivity.class, __md_methods);
	}


	public SplashActivity ()
	{
		super ();
		if (getClass () == SplashActivity.class)
			mono.android.TypeManager.Activate ("MRG.Droid.SplashActivity, MRG.Droid", "", this, new java.lang.Object[] {  });
	}

	public SplashActivity (int p0)
	{
		super (p0);
		if (getClass () == SplashActivity.class)
			mono.android.TypeManager.Activate ("MRG.Droid.SplashActivity, MRG.Droid", "System.Int32, mscorlib", this, new java.lang.Object[] { p0 });
	}


	/**
	 * Only resume and pause are forwarded. Every other lifecycle callback keeps
	 * AppCompatActivity's own behaviour.
	 */
	public void onResume ()
	{
		n_onResume ();
	}

	private native void n_onResume ();


	public void onPause ()
	{
		n_onPause ();
	}

	private native void n_onPause ();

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
