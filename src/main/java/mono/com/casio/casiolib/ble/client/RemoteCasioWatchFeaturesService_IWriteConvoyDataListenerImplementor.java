/*
 * Forwards the single write-result callback of the implemented listener to a native method bound
 * through the mono.android runtime. The static initializer registers this class with that runtime
 * before any instance exists. The reference-list methods keep objects reachable from this
 * instance.
 */
package mono.com.casio.casiolib.ble.client;

public class RemoteCasioWatchFeaturesService_IWriteConvoyDataListenerImplementor
	extends Object
	implements
		com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.IWriteConvoyDataListener,
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// One entry: n_onWriteConvoyData with JNI signature (Z)V, meaning one boolean argument and
		// a void return.
		__md_methods = 
			"n_onWriteConvoyData:(Z)V:GetOnWriteConvoyData_ZHandler:Com.Casio.Casiolib.Ble.Client.RemoteCasioWatchFeaturesService/IWriteConvoyDataListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Client.RemoteCasioWatchFeaturesService+IWriteConvoyDataListenerImplementor, BindingLibrary.Droid", RemoteCasioWatchFeaturesService_IWriteConvoyDataListenerImplementor.class, __md_methods);
	}
	
	public RemoteCasioWatchFeaturesService_IWriteConvoyDataListenerImplementor ()
	{
		super ();
		// Only an instance of exactly this class activates its managed peer here.
		if (getClass () == RemoteCasioWatchFeaturesService_IWriteConvoyDataListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Client.RemoteCasioWatchFeaturesService+IWriteConvoyDataListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}
	

	public void onWriteConvoyData (boolean p0)
	{
		// The boolean is passed on unchanged.
		n_onWriteConvoyData (p0);
	}

	private native void n_onWriteConvoyData (boolean p0);
	

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		// Does nothing when no reference was ever added, and otherwise keeps the emptied list for
		// reuse.
		if (refList != null)
			refList.clear ();
	}
}
