/*
 * Forwards the result of a city write from Java to a managed handler through one native method.
 * The class registers that method when it loads and activates its managed peer when it is
 * constructed.
 */
package drasadex;

public class AndroidConnectingWatch_WriteCityCallback
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.client.CityReaderWriter.IWriteCallback
{
/** @hide */
	public static final String __md_methods;
	static {
		// A single entry: onWrite's JNI signature (Z)V takes one boolean and returns void.
		__md_methods = 
			"n_onWrite:(Z)V:GetOnWrite_ZHandler:Com.Casio.Casiolib.Ble.Client.CityReaderWriter/IWriteCallbackInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("CASIO_Lib.Droid.AndroidConnectingWatch+WriteCityCallback, CASIO_Lib.Droid", AndroidConnectingWatch_WriteCityCallback.class, __md_methods);
	}


	public AndroidConnectingWatch_WriteCityCallback ()
	{
		super ();
		// This condition stops a subclass from being activated under this class's managed type
		// name.
		if (this.getClass () == AndroidConnectingWatch_WriteCityCallback.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidConnectingWatch+WriteCityCallback, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onWrite (boolean success)
	{
		n_onWrite (success);
	}

	private native void n_onWrite (boolean success);

	/**
	 * This list holds strong references, so every added object stays reachable for as long as this
	 * peer does.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
