/*
 * Relays the write-request callback (two bytes and two ints) from Java to managed code via a
 * native method. Registration runs in the static block at class initialisation, and the
 * constructor then activates the managed counterpart. refList holds references the managed side
 * adds until it asks for them to be cleared.
 */
package mono.com.casio.casiolib.ble.server;

public class WatchFeaturesService_IWatchFeatureServiceListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.server.WatchFeaturesService.IWatchFeatureServiceListener
{
	public static final String __md_methods;
	// Registers the native method bindings with the Mono runtime
	static {
		// Each entry gives the native name, JNI signature, handler getter and invoker type;
		// "(BBII)V" reads as byte, byte, int, int, returning void.
		__md_methods = 
			"n_onWriteRequestDataRequestSP:(BBII)V:GetOnWriteRequestDataRequestSP_BBIIHandler:Com.Casio.Casiolib.Ble.Server.WatchFeaturesService/IWatchFeatureServiceListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Server.WatchFeaturesService+IWatchFeatureServiceListenerImplementor, BindingLibrary.Droid", WatchFeaturesService_IWatchFeatureServiceListenerImplementor.class, __md_methods);
	}


	public WatchFeaturesService_IWatchFeatureServiceListenerImplementor ()
	{
		if (getClass () == WatchFeaturesService_IWatchFeatureServiceListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Server.WatchFeaturesService+IWatchFeatureServiceListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onWriteRequestDataRequestSP (byte p0, byte p1, int p2, int p3)
	{
		// Arguments pass through unchanged and in order, so p0 and p1 stay signed bytes (-128 to
		// 127).
		n_onWriteRequestDataRequestSP (p0, p1, p2, p3);
	}

	private native void n_onWriteRequestDataRequestSP (byte p0, byte p1, int p2, int p3);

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
