/*
 * Forwards three connection callbacks from Java into managed code. The static block registers one
 * native method per callback with the Mono Android runtime during class initialization, before any
 * callback can arrive. The constructor then activates the managed peer. Each public method passes
 * its argument unchanged to its native counterpart. refList keeps Java objects reachable for the
 * peer.
 */
package mono.com.casio.casiolib.ble.common;

public class IOnConnectionStateChangeListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.common.IOnConnectionStateChangeListener
{
	public static final String __md_methods;
	static {
		// Signatures use JNI notation: "(I)V" takes an int, and each "L...;" form takes one object
		// of the named class, with "$" marking a nested type.
		__md_methods = 
			"n_onBluetoothStateChange:(I)V:GetOnBluetoothStateChange_IHandler:Com.Casio.Casiolib.Ble.Common.IOnConnectionStateChangeListenerInvoker, BindingLibrary.Droid\n" +
			"n_onChangedAdvertiseState:(Lcom/dradania/casiolib/application/WatchInfo;)V:GetOnChangedAdvertiseState_Lcom_dradania_casiolib_application_WatchInfo_Handler:Com.Casio.Casiolib.Ble.Common.IOnConnectionStateChangeListenerInvoker, BindingLibrary.Droid\n" +
			"n_onConnectionStateChange:(Lcom/dradania/casiolib/ble/common/IOnConnectionStateChangeListener$ConnectionStateChangeArgs;)V:GetOnConnectionStateChange_Lcom_dradania_casiolib_ble_common_IOnConnectionStateChangeListener_ConnectionStateChangeArgs_Handler:Com.Casio.Casiolib.Ble.Common.IOnConnectionStateChangeListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Common.IOnConnectionStateChangeListenerImplementor, BindingLibrary.Droid", IOnConnectionStateChangeListenerImplementor.class, __md_methods);
	}


	public IOnConnectionStateChangeListenerImplementor ()
	{
		super ();
		// The empty signature string and empty argument array select the managed constructor that
		// takes no arguments.
		if (getClass () == IOnConnectionStateChangeListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Common.IOnConnectionStateChangeListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}

	public void onBluetoothStateChange (int p0)
	{
		n_onBluetoothStateChange (p0);
	}

	private native void n_onBluetoothStateChange (int p0);


	public void onChangedAdvertiseState (com.dradania.casiolib.application.WatchInfo p0)
	{
		n_onChangedAdvertiseState (p0);
	}

	private native void n_onChangedAdvertiseState (com.dradania.casiolib.application.WatchInfo p0);


	public void onConnectionStateChange (com.dradania.casiolib.ble.common.IOnConnectionStateChangeListener.ConnectionStateChangeArgs p0)
	{
		n_onConnectionStateChange (p0);
	}

	private native void n_onConnectionStateChange (com.dradania.casiolib.ble.common.IOnConnectionStateChangeListener.ConnectionStateChangeArgs p0);

	/**
	 * The list is created on the first added reference. Clearing it keeps the list, so later
	 * additions reuse it.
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
