/*
 * Relays a transmit-power read, delivered as an int, from the implemented listener to a native
 * method. The static initializer registers the class with the mono.android runtime. The
 * constructor activates the managed peer for each instance of exactly this class.
 */
package mono.com.casio.casiolib.ble.client;

public class RemoteTxPowerService_IRemoteTxPowerServiceListenerImplementor
	extends Object
	implements
		com.dradania.casiolib.ble.client.RemoteTxPowerService.IRemoteTxPowerServiceListener,
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// A single entry with signature (I)V for n_onReadTxPowerLevel.
		__md_methods = 
			"n_onReadTxPowerLevel:(I)V:GetOnReadTxPowerLevel_IHandler:Com.Casio.Casiolib.Ble.Client.RemoteTxPowerService/IRemoteTxPowerServiceListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Client.RemoteTxPowerService+IRemoteTxPowerServiceListenerImplementor, BindingLibrary.Droid", RemoteTxPowerService_IRemoteTxPowerServiceListenerImplementor.class, __md_methods);
	}
	
	public RemoteTxPowerService_IRemoteTxPowerServiceListenerImplementor ()
	{
		super ();
		if (getClass () == RemoteTxPowerService_IRemoteTxPowerServiceListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Client.RemoteTxPowerService+IRemoteTxPowerServiceListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}
	

	public void onReadTxPowerLevel (int p0)
	{
		// The level arrives as a plain int and is forwarded unchanged, negative values included.
		n_onReadTxPowerLevel (p0);
	}

	private native void n_onReadTxPowerLevel (int p0);
	

	/**
	 * Holds references added through monodroidAddReference and stays null until the first add.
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
