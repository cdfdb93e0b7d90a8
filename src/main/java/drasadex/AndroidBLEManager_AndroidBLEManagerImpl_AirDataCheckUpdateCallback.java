/*
 * Relays the end of an update check to managed code. After registration in the static block and
 * activation in the constructor, onFinish passes the Set it receives straight to native
 * n_onFinish, with no copy or null check on the Java side.
 */
package drasadex;

public class AndroidBLEManager_AndroidBLEManagerImpl_AirDataCheckUpdateCallback
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.client.BleConfigurationAirDataSequence.ICheckUpdateCallback
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onFinish:(Ljava/util/Set;)V:GetOnFinish_Ljava_util_Set_Handler:Com.Casio.Casiolib.Ble.Client.BleConfigurationAirDataSequence/ICheckUpdateCallbackInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("CASIO_Lib.Droid.AndroidBLEManager+AndroidBLEManagerImpl+AirDataCheckUpdateCallback, CASIO_Lib.Droid", AndroidBLEManager_AndroidBLEManagerImpl_AirDataCheckUpdateCallback.class, __md_methods);
	}


	public AndroidBLEManager_AndroidBLEManagerImpl_AirDataCheckUpdateCallback ()
	{
		super ();
		if (getClass () == AndroidBLEManager_AndroidBLEManagerImpl_AirDataCheckUpdateCallback.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidBLEManager+AndroidBLEManagerImpl+AirDataCheckUpdateCallback, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onFinish (java.util.Set set)
	{
		n_onFinish (set);
	}

	private native void n_onFinish (java.util.Set set);

	/**
	 * Created on the first monodroidAddReference call and later only emptied by
	 * monodroidClearReferences, never set back to null, so objects added here stay reachable as
	 * long as this peer is.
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
