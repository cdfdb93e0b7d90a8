/*
 * Relays watch advertise-state changes to a managed .NET listener. The class registers its native
 * hook when loaded. Each new instance activates its managed peer, and onChangedAdvertiseState
 * sends the changed WatchInfo object across for each event.
 */
package mono.com.casio.casiolib.application;

import com.dradania.casiolib.application.WatchInfo;

import mono.android.IGCUserPeer;

public class WatchInfo_IOnAdvertiseStateChangedListenerImplementor
	implements
		IGCUserPeer,
		WatchInfo.IOnAdvertiseStateChangedListener
{
	public static final String __md_methods;
	static {
		// The signature takes one WatchInfo and returns void, and it names the invoker type in the
		// listed assembly. The runtime uses that type to dispatch the call.
		__md_methods = 
			"n_onChangedAdvertiseState:(Lcom/dradania/casiolib/application/WatchInfo;)V:GetOnChangedAdvertiseState_Lcom_dradania_casiolib_application_WatchInfo_Handler:Com.Casio.Casiolib.Application.WatchInfo/IOnAdvertiseStateChangedListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Application.WatchInfo+IOnAdvertiseStateChangedListenerImplementor, BindingLibrary.Droid", WatchInfo_IOnAdvertiseStateChangedListenerImplementor.class, __md_methods);
	}


	public WatchInfo_IOnAdvertiseStateChangedListenerImplementor ()
	{
		super ();
		// A direct instance creates its managed peer here; a subclass instance is excluded by the
		// class comparison.
		if (getClass () == WatchInfo_IOnAdvertiseStateChangedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Application.WatchInfo+IOnAdvertiseStateChangedListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onChangedAdvertiseState (com.dradania.casiolib.application.WatchInfo p0)
	{
		// The same WatchInfo reference arrives in managed code unchanged.
		n_onChangedAdvertiseState (p0);
	}

	private native void n_onChangedAdvertiseState (com.dradania.casiolib.application.WatchInfo p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Does nothing if no reference was ever added.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
