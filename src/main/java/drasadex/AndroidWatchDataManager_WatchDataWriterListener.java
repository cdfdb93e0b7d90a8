/*
 * Reports to a managed handler that a watch data write has finished. The writer library calls
 * onFinish with no arguments, and the call is forwarded to a native method that the static block
 * registers when the class loads.
 */
package drasadex;

public class AndroidWatchDataManager_WatchDataWriterListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.client.WatchDataWriter.IWriteCallback
{
/** @hide */
	public static final String __md_methods;
	static {
		// The signature ()V declares no parameters and a void return, which matches the writer's
		// no-argument callback.
		__md_methods = 
			"n_onFinish:()V:GetOnFinishHandler:Com.Casio.Casiolib.Ble.Client.WatchDataWriter/IWriteCallbackInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("CASIO_Lib.Droid.AndroidWatchDataManager+WatchDataWriterListener, CASIO_Lib.Droid", AndroidWatchDataManager_WatchDataWriterListener.class, __md_methods);
	}


	public AndroidWatchDataManager_WatchDataWriterListener ()
	{
		super ();
		// Activation creates the managed peer for instances of exactly this class only.
		if (getClass () == AndroidWatchDataManager_WatchDataWriterListener.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidWatchDataManager+WatchDataWriterListener, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onFinish ()
	{
		n_onFinish ();
	}

	private native void n_onFinish ();

	private java.util.ArrayList refList;
	/**
	 * Adds the object under a strong reference, creating the list on first use.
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
