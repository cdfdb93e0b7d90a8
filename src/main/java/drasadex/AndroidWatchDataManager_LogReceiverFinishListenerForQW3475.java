/*
 * Carries the finish callback of the QW3475 log receiver variant to a managed handler. Its shape
 * matches the plain log receiver listener, but it is registered as a separate managed type and
 * implements that variant's own listener interface.
 */
package drasadex;

public class AndroidWatchDataManager_LogReceiverFinishListenerForQW3475
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.client.WatchDataForQW3475LogReceiver.IOnFinishListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The JNI signature (Z)V must match the declared n_onFinish(boolean). If it does not, the
		// native method has no binding.
		__md_methods = 
			"n_onFinish:(Z)V:GetOnFinish_ZHandler:Com.Casio.Casiolib.Ble.Client.WatchDataForQW3475LogReceiver/IOnFinishListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("CASIO_Lib.Droid.AndroidWatchDataManager+LogReceiverFinishListenerForQW3475, CASIO_Lib.Droid", AndroidWatchDataManager_LogReceiverFinishListenerForQW3475.class, __md_methods);
	}


	public AndroidWatchDataManager_LogReceiverFinishListenerForQW3475 ()
	{
		super ();
		// The peer is activated with an empty constructor signature and no arguments, which
		// matches this no-argument constructor.
		if (getClass () == AndroidWatchDataManager_LogReceiverFinishListenerForQW3475.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidWatchDataManager+LogReceiverFinishListenerForQW3475, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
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
		refList.add (obj);
	}

	/**
	 * Clearing empties the list but keeps it allocated. The method does nothing if no reference
	 * was ever added.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
