/*
 * Relays a sequence's boolean outcome to managed code. The static block registers n_onFinish with
 * mono.android.Runtime, the constructor activates the managed peer, and onFinish forwards the flag
 * unchanged. Calling monodroidClearReferences drops the references held so far but keeps the list
 * for reuse.
 */
package drasadex;

public class AndroidBLEManager_AndroidBLEManagerImpl_AirDataSequenceCallback
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.client.BleConfigurationAirDataSequence.ISequenceCallback
{
/** @hide */
	public static final String __md_methods;
	static {
		// The JNI signature (Z)V means one boolean argument and no return value, and the handler
		// named after it is looked up on the invoker type that follows the colon.
		__md_methods = 
			"n_onFinish:(Z)V:GetOnFinish_ZHandler:Com.Casio.Casiolib.Ble.Client.BleConfigurationAirDataSequence/ISequenceCallbackInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("CASIO_Lib.Droid.AndroidBLEManager+AndroidBLEManagerImpl+AirDataSequenceCallback, CASIO_Lib.Droid", AndroidBLEManager_AndroidBLEManagerImpl_AirDataSequenceCallback.class, __md_methods);
	}


	public AndroidBLEManager_AndroidBLEManagerImpl_AirDataSequenceCallback ()
	{
		super ();
		if (getClass () == AndroidBLEManager_AndroidBLEManagerImpl_AirDataSequenceCallback.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidBLEManager+AndroidBLEManagerImpl+AirDataSequenceCallback, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onFinish (boolean result)
	{
		n_onFinish (result);
	}

	private native void n_onFinish (boolean result);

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
