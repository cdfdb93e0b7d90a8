/*
 * Relays a boolean finish callback from the implemented listener to a native method, which the
 * mono.android runtime binds once the static initializer has registered this class. The
 * constructor activates the managed peer. The monodroid methods keep or clear references for that
 * runtime.
 */
package mono.com.casio.casiolib.ble.client;

public class WatchDataForQW3475LogReceiver_IOnFinishListenerImplementor
	extends Object
	implements
		com.dradania.casiolib.ble.client.WatchDataForQW3475LogReceiver.IOnFinishListener,
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// (Z)V means one boolean and a void return.
		__md_methods = 
			"n_onFinish:(Z)V:GetOnFinish_ZHandler:Com.Casio.Casiolib.Ble.Client.WatchDataForQW3475LogReceiver/IOnFinishListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Client.WatchDataForQW3475LogReceiver+IOnFinishListenerImplementor, BindingLibrary.Droid", WatchDataForQW3475LogReceiver_IOnFinishListenerImplementor.class, __md_methods);
	}
	
	public WatchDataForQW3475LogReceiver_IOnFinishListenerImplementor ()
	{
		super ();
		// Subclasses skip activation in this constructor.
		if (getClass () == WatchDataForQW3475LogReceiver_IOnFinishListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Client.WatchDataForQW3475LogReceiver+IOnFinishListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}
	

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
		// Additions accumulate until monodroidClearReferences is called.
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
