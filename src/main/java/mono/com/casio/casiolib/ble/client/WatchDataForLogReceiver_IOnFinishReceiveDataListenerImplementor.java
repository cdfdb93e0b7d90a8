/*
 * Forwards a finish callback carrying a boolean and a byte array to a native method, which the
 * static initializer registers with the mono.android runtime. The constructor activates the
 * managed peer. The monodroid methods keep a lazily created reference list.
 */
package mono.com.casio.casiolib.ble.client;

public class WatchDataForLogReceiver_IOnFinishReceiveDataListenerImplementor
	extends Object
	implements
		com.dradania.casiolib.ble.client.WatchDataForLogReceiver.IOnFinishReceiveDataListener,
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// (Z[B)V declares a boolean and a byte array, returning void.
		__md_methods = 
			"n_onFinish:(Z[B)V:GetOnFinish_ZarrayBHandler:Com.Casio.Casiolib.Ble.Client.WatchDataForLogReceiver/IOnFinishReceiveDataListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Client.WatchDataForLogReceiver+IOnFinishReceiveDataListenerImplementor, BindingLibrary.Droid", WatchDataForLogReceiver_IOnFinishReceiveDataListenerImplementor.class, __md_methods);
	}
	
	public WatchDataForLogReceiver_IOnFinishReceiveDataListenerImplementor ()
	{
		super ();
		if (getClass () == WatchDataForLogReceiver_IOnFinishReceiveDataListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Client.WatchDataForLogReceiver+IOnFinishReceiveDataListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}
	

	public void onFinish (boolean p0, byte[] p1)
	{
		// The array reference itself is handed over, and this method neither copies nor checks it
		// for null.
		n_onFinish (p0, p1);
	}

	private native void n_onFinish (boolean p0, byte[] p1);
	

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	/**
	 * Empties the list but keeps it allocated.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
