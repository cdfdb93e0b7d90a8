/*
 * Routes a one-flag finish callback into managed code. Class initialization registers the native
 * method, the constructor activates the managed peer for this exact class, and onFinish forwards
 * its boolean.
 */
package mono.com.casio.casiolib.ble.common;

public class IOnFinishListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.common.IOnFinishListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onFinish:(Z)V:GetOnFinish_ZHandler:Com.Casio.Casiolib.Ble.Common.IOnFinishListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Common.IOnFinishListenerImplementor, BindingLibrary.Droid", IOnFinishListenerImplementor.class, __md_methods);
	}


	public IOnFinishListenerImplementor ()
	{
		super ();
		if (getClass () == IOnFinishListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Common.IOnFinishListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}

	/**
	 * True or false passes through untouched; the managed handler decides what it means.
	 */
	public void onFinish (boolean p0)
	{
		n_onFinish (p0);
	}

	private native void n_onFinish (boolean p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// The null check covers a peer that never had a reference added.
		if (refList != null)
			refList.clear ();
	}
}
