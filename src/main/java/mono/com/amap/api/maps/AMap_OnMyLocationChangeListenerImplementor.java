/*
 * Delivers the map's own-location updates, as android.location.Location objects, to a managed
 * handler. Class loading registers the native method, construction activates the managed peer, and
 * each onMyLocationChange call forwards its argument unchanged.
 */
package mono.com.amap.api.maps;

public class AMap_OnMyLocationChangeListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.AMap.OnMyLocationChangeListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onMyLocationChange:(Landroid/location/Location;)V:GetOnMyLocationChange_Landroid_location_Location_Handler:Com.Amap.Api.Maps.AMap/IOnMyLocationChangeListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		// The first argument names the managed type and assembly this Java class is paired with;
		// it must match the string given to Activate below.
		mono.android.Runtime.register ("Com.Amap.Api.Maps.AMap+IOnMyLocationChangeListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", AMap_OnMyLocationChangeListenerImplementor.class, __md_methods);
	}
	
	public AMap_OnMyLocationChangeListenerImplementor ()
	{
		super ();
		if (getClass () == AMap_OnMyLocationChangeListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.AMap+IOnMyLocationChangeListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}
	
	public void onMyLocationChange (android.location.Location location)
	{
		n_onMyLocationChange (location);
	}
	
	private native void n_onMyLocationChange (android.location.Location location);
	private java.util.ArrayList refList;
	/**
	 * The list stays null until the first add, which is why both reference methods check it.
	 */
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
