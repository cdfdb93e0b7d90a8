/*
 * Delivers remote signal-strength readings from the BLE layer to managed code. The static block
 * registers one native method, the constructor activates the managed peer, and onChangedRemoteRssi
 * forwards the int array to native n_onChangedRemoteRssi.
 */
package drasadex;

public class AndroidConnectingWatch_OnRemoteRssiChangedListener
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.common.IOnRemoteRssiChangedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The signature ([I)V declares a single int array argument and no return value.
		__md_methods = 
			"n_onChangedRemoteRssi:([I)V:GetOnChangedRemoteRssi_arrayIHandler:Com.Casio.Casiolib.Ble.Common.IOnRemoteRssiChangedListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("CASIO_Lib.Droid.AndroidConnectingWatch+OnRemoteRssiChangedListener, CASIO_Lib.Droid", AndroidConnectingWatch_OnRemoteRssiChangedListener.class, __md_methods);
	}


	public AndroidConnectingWatch_OnRemoteRssiChangedListener ()
	{
		super ();
		if (getClass () == AndroidConnectingWatch_OnRemoteRssiChangedListener.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidConnectingWatch+OnRemoteRssiChangedListener, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onChangedRemoteRssi (int[] rssi)
	{
		// No length or null check is made before forwarding, so an empty or null array reaches
		// managed code as is.
		n_onChangedRemoteRssi (rssi);
	}

	private native void n_onChangedRemoteRssi (int[] rssi);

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
