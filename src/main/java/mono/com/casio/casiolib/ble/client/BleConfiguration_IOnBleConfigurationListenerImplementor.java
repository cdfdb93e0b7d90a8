/*
 * Forwards the configuration finish callback into managed code. onFinish hands its boolean,
 * FailureCause, int and String, in that order, to the native n_onFinish, which the static
 * registration binds. Construction activates the managed peer for direct instances, and refList
 * holds objects alive on the peer's behalf until cleared.
 */
package mono.com.casio.casiolib.ble.client;

public class BleConfiguration_IOnBleConfigurationListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.client.BleConfiguration.IOnBleConfigurationListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The signature (Z…FailureCause;ILjava/lang/String;)V lists boolean, FailureCause, int and
		// String in the order onFinish passes them, so a change to the Java parameters must be
		// matched in this entry.
		__md_methods = 
			"n_onFinish:(ZLcom/dradania/casiolib/ble/client/BleConfiguration$FailureCause;ILjava/lang/String;)V:GetOnFinish_ZLcom_dradania_casiolib_ble_client_BleConfiguration_FailureCause_ILjava_lang_String_Handler:Com.Casio.Casiolib.Ble.Client.BleConfiguration/IOnBleConfigurationListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Client.BleConfiguration+IOnBleConfigurationListenerImplementor, BindingLibrary.Droid", BleConfiguration_IOnBleConfigurationListenerImplementor.class, __md_methods);
	}


	public BleConfiguration_IOnBleConfigurationListenerImplementor ()
	{
		super ();
		if (getClass () == BleConfiguration_IOnBleConfigurationListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Client.BleConfiguration+IOnBleConfigurationListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onFinish (boolean p0, com.dradania.casiolib.ble.client.BleConfiguration.FailureCause p1, int p2, java.lang.String p3)
	{
		n_onFinish (p0, p1, p2, p3);
	}

	private native void n_onFinish (boolean p0, com.dradania.casiolib.ble.client.BleConfiguration.FailureCause p1, int p2, java.lang.String p3);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Does nothing if nothing was ever added, because only monodroidAddReference creates the list.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
