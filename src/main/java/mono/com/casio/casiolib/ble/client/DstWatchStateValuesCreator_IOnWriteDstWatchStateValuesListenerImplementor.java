/*
 * Passes the int from the write callback to managed code through the native
 * n_onWriteDstWatchStateValues, which the static block registers. Direct instances activate their
 * managed peer on construction, and refList keeps referenced objects alive until cleared.
 */
package mono.com.casio.casiolib.ble.client;

public class DstWatchStateValuesCreator_IOnWriteDstWatchStateValuesListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.client.DstWatchStateValuesCreator.IOnWriteDstWatchStateValuesListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The name and signature here must match the private native method exactly; otherwise
		// n_onWriteDstWatchStateValues stays unbound and calling it throws a link error.
		__md_methods = 
			"n_onWriteDstWatchStateValues:(I)V:GetOnWriteDstWatchStateValues_IHandler:Com.Casio.Casiolib.Ble.Client.DstWatchStateValuesCreator/IOnWriteDstWatchStateValuesListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Client.DstWatchStateValuesCreator+IOnWriteDstWatchStateValuesListenerImplementor, BindingLibrary.Droid", DstWatchStateValuesCreator_IOnWriteDstWatchStateValuesListenerImplementor.class, __md_methods);
	}


	public DstWatchStateValuesCreator_IOnWriteDstWatchStateValuesListenerImplementor ()
	{
		super ();
		if (getClass () == DstWatchStateValuesCreator_IOnWriteDstWatchStateValuesListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Client.DstWatchStateValuesCreator+IOnWriteDstWatchStateValuesListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The int is forwarded unchanged; nothing on the Java side checks its range.
	 */
	public void onWriteDstWatchStateValues (int p0)
	{
		n_onWriteDstWatchStateValues (p0);
	}

	private native void n_onWriteDstWatchStateValues (int p0);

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
