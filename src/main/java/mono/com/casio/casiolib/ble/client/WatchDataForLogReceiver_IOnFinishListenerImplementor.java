/*
 * Forwards a finish callback carrying one boolean from the implemented listener to a native
 * method. The mono.android runtime binds that method after the static initializer registers the
 * class. The two monodroid methods manage a reference list for that runtime.
 */
package mono.com.casio.casiolib.ble.client;

public class WatchDataForLogReceiver_IOnFinishListenerImplementor
	extends Object
	implements
		com.dradania.casiolib.ble.client.WatchDataForLogReceiver.IOnFinishListener,
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// (Z)V means a single boolean and a void return.
		__md_methods = 
			"n_onFinish:(Z)V:GetOnFinish_ZHandler:Com.Casio.Casiolib.Ble.Client.WatchDataForLogReceiver/IOnFinishListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Client.WatchDataForLogReceiver+IOnFinishListenerImplementor, BindingLibrary.Droid", WatchDataForLogReceiver_IOnFinishListenerImplementor.class, __md_methods);
	}
	
	public WatchDataForLogReceiver_IOnFinishListenerImplementor ()
	{
		super ();
		// The exact-class check keeps subclasses from activating through this constructor.
		if (getClass () == WatchDataForLogReceiver_IOnFinishListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Client.WatchDataForLogReceiver+IOnFinishListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}
	

	public void onFinish (boolean p0)
	{
		// Forwarded with no handling on this side.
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
		if (refList != null)
			refList.clear ();
	}
}
