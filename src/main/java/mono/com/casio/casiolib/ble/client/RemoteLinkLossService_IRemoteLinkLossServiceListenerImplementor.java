/*
 * Passes an alert-level write result, an int and a boolean, from the implemented listener to a
 * native method. The mono.android runtime binds that method after the static initializer registers
 * this class. Constructing an instance activates its managed peer.
 */
package mono.com.casio.casiolib.ble.client;

public class RemoteLinkLossService_IRemoteLinkLossServiceListenerImplementor
	extends Object
	implements
		com.dradania.casiolib.ble.client.RemoteLinkLossService.IRemoteLinkLossServiceListener,
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// (IZ)V means an int and a boolean in, void out.
		__md_methods = 
			"n_onWriteAlertLevel:(IZ)V:GetOnWriteAlertLevel_IZHandler:Com.Casio.Casiolib.Ble.Client.RemoteLinkLossService/IRemoteLinkLossServiceListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Client.RemoteLinkLossService+IRemoteLinkLossServiceListenerImplementor, BindingLibrary.Droid", RemoteLinkLossService_IRemoteLinkLossServiceListenerImplementor.class, __md_methods);
	}
	
	public RemoteLinkLossService_IRemoteLinkLossServiceListenerImplementor ()
	{
		super ();
		// A subclass instance fails this class check and skips activation here.
		if (getClass () == RemoteLinkLossService_IRemoteLinkLossServiceListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Client.RemoteLinkLossService+IRemoteLinkLossServiceListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}
	

	public void onWriteAlertLevel (int p0, boolean p1)
	{
		n_onWriteAlertLevel (p0, p1);
	}

	private native void n_onWriteAlertLevel (int p0, boolean p1);
	

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		// Does nothing when no reference was ever added.
		if (refList != null)
			refList.clear ();
	}
}
