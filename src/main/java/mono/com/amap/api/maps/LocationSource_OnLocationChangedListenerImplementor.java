/*
 * Forwards location updates from a location source to a managed listener. This listener is nested
 * in LocationSource rather than AMap, so its managed names take the form
 * ILocationSourceOnLocationChangedListener… with no '+' separator. Registration in the static
 * block, activation in the constructor and the single forwarding method follow the same sequence
 * as the map listeners in this package.
 */
package mono.com.amap.api.maps;

public class LocationSource_OnLocationChangedListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.LocationSource.OnLocationChangedListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onLocationChanged:(Landroid/location/Location;)V:GetOnLocationChanged_Landroid_location_Location_Handler:Com.Amap.Api.Maps.ILocationSourceOnLocationChangedListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Maps.ILocationSourceOnLocationChangedListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", LocationSource_OnLocationChangedListenerImplementor.class, __md_methods);
	}
	
	public LocationSource_OnLocationChangedListenerImplementor ()
	{
		super ();
		if (getClass () == LocationSource_OnLocationChangedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.ILocationSourceOnLocationChangedListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}
	
	/**
	 * Forwards the Location unchanged and returns when the native call returns.
	 */
	public void onLocationChanged (android.location.Location location)
	{
		n_onLocationChanged (location);
	}
	
	private native void n_onLocationChanged (android.location.Location location);
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	/**
	 * Empties the list without discarding it; with no list yet, the call does nothing.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
