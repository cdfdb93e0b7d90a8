/*
 * Forwards a single boolean callback from Java into managed code through a native method. The
 * static block registers the native method table when the class is initialised, so it is in place
 * before any instance exists. The constructor then activates the managed peer. The reference list
 * lets that peer keep Java objects reachable until it clears them.
 */
package mono.com.casio.casiolib.ble.server;

public class WatchFeaturesService_ISendConvoyDataListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.server.WatchFeaturesService.ISendConvoyDataListener
{
	public static final String __md_methods;
	// Registers the native method bindings with the Mono runtime
	static {
		// In "(Z)V", Z is one boolean argument and V a void return, which must match
		// n_onSendConvoyData exactly.
		__md_methods = 
			"n_onSendConvoyData:(Z)V:GetOnSendConvoyData_ZHandler:Com.Casio.Casiolib.Ble.Server.WatchFeaturesService/ISendConvoyDataListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Server.WatchFeaturesService+ISendConvoyDataListenerImplementor, BindingLibrary.Droid", WatchFeaturesService_ISendConvoyDataListenerImplementor.class, __md_methods);
	}


	public WatchFeaturesService_ISendConvoyDataListenerImplementor ()
	{
		// Only an instance of exactly this class activates here, so a subclass can activate its
		// own managed type instead.
		if (getClass () == WatchFeaturesService_ISendConvoyDataListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Server.WatchFeaturesService+ISendConvoyDataListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onSendConvoyData (boolean p0)
	{
		n_onSendConvoyData (p0);
	}

	private native void n_onSendConvoyData (boolean p0);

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
