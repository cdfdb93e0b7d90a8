/*
 * Carries the log receiver's finish callback to a managed handler. onFinish hands its boolean to a
 * native method, and registration in the static block binds that method once, when the class
 * loads.
 */
package drasadex;

public class AndroidWatchDataManager_LogReceiverFinishListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.client.WatchDataForLogReceiver.IOnFinishListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onFinish:(Z)V:GetOnFinish_ZHandler:Com.Casio.Casiolib.Ble.Client.WatchDataForLogReceiver/IOnFinishListenerInvoker, BindingLibrary.Droid\n" +
			"";
		// Registration has to come before any call to n_onFinish, because that method has no Java
		// body.
		mono.android.Runtime.register ("CASIO_Lib.Droid.AndroidWatchDataManager+LogReceiverFinishListener, CASIO_Lib.Droid", AndroidWatchDataManager_LogReceiverFinishListener.class, __md_methods);
	}


	public AndroidWatchDataManager_LogReceiverFinishListener ()
	{
		super ();
		// The exact-class test keeps a subclass instance from activating a peer of this managed
		// type.
		if (getClass () == AndroidWatchDataManager_LogReceiverFinishListener.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidWatchDataManager+LogReceiverFinishListener, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onFinish (boolean p0)
	{
		n_onFinish (p0);
	}

	private native void n_onFinish (boolean p0);

	private java.util.ArrayList refList;
	/**
	 * Strong references kept here stay reachable from the Java side for as long as this object is.
	 * The list is created on first use and allows duplicates.
	 */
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
