/*
 * Relays location updates to managed code: onLocationCallback passes a Location, a long and a
 * boolean unchanged to a native method. Static initialisation registers the method table before
 * any instance is built. The constructor activates the managed peer. refList keeps Java objects
 * alive for that peer until cleared.
 */
package mono.com.casio.casiolib.location;

public class LocationAndHeightManager_ILocationCallbackListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.location.LocationAndHeightManager.ILocationCallbackListener
{
	public static final String __md_methods;
	// Registers the native method bindings with the Mono runtime
	static {
		// The signature reads Location, then J for long and Z for boolean, matching p0, p1 and p2
		// in that order.
		__md_methods = 
			"n_onLocationCallback:(Landroid/location/Location;JZ)V:GetOnLocationCallback_Landroid_location_Location_JZHandler:Com.Casio.Casiolib.Location.LocationAndHeightManager/ILocationCallbackListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Location.LocationAndHeightManager+ILocationCallbackListenerImplementor, BindingLibrary.Droid", LocationAndHeightManager_ILocationCallbackListenerImplementor.class, __md_methods);
	}


	public LocationAndHeightManager_ILocationCallbackListenerImplementor ()
	{
		if (getClass () == LocationAndHeightManager_ILocationCallbackListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Location.LocationAndHeightManager+ILocationCallbackListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onLocationCallback (android.location.Location p0, long p1, boolean p2)
	{
		// No validation happens here; every value, including a null Location, goes straight to the
		// native side.
		n_onLocationCallback (p0, p1, p2);
	}

	private native void n_onLocationCallback (android.location.Location p0, long p1, boolean p2);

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
