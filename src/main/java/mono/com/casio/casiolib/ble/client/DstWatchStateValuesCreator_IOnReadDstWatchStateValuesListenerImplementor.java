/*
 * Passes the int from the read callback to managed code through the native
 * n_onReadDstWatchStateValues, which the static block binds to this class. The constructor
 * activates the managed peer only for direct instances, and refList keeps objects reachable for
 * that peer until cleared.
 */
package mono.com.casio.casiolib.ble.client;

public class DstWatchStateValuesCreator_IOnReadDstWatchStateValuesListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.client.DstWatchStateValuesCreator.IOnReadDstWatchStateValuesListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// (I)V declares a single int argument and no return; the trailing newline ends this entry,
		// and the final empty string closes the list.
		__md_methods = 
			"n_onReadDstWatchStateValues:(I)V:GetOnReadDstWatchStateValues_IHandler:Com.Casio.Casiolib.Ble.Client.DstWatchStateValuesCreator/IOnReadDstWatchStateValuesListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Client.DstWatchStateValuesCreator+IOnReadDstWatchStateValuesListenerImplementor, BindingLibrary.Droid", DstWatchStateValuesCreator_IOnReadDstWatchStateValuesListenerImplementor.class, __md_methods);
	}


	public DstWatchStateValuesCreator_IOnReadDstWatchStateValuesListenerImplementor ()
	{
		super ();
		if (getClass () == DstWatchStateValuesCreator_IOnReadDstWatchStateValuesListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Client.DstWatchStateValuesCreator+IOnReadDstWatchStateValuesListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onReadDstWatchStateValues (int p0)
	{
		n_onReadDstWatchStateValues (p0);
	}

	private native void n_onReadDstWatchStateValues (int p0);

	/**
	 * Objects added here stay reachable from Java until monodroidClearReferences runs.
	 */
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
