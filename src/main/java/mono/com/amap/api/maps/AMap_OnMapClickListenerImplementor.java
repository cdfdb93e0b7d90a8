/*
 * Delivers map tap positions to managed code: onMapClick hands each LatLng to a native method that
 * the static block registers with the Mono runtime, once the constructor has activated the managed
 * peer.
 */
package mono.com.amap.api.maps;

public class AMap_OnMapClickListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.AMap.OnMapClickListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onMapClick:(Lcom/amap/api/maps/model/LatLng;)V:GetOnMapClick_Lcom_amap_api_maps_model_LatLng_Handler:Com.Amap.Api.Maps.AMap/IOnMapClickListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Maps.AMap+IOnMapClickListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", AMap_OnMapClickListenerImplementor.class, __md_methods);
	}


	public AMap_OnMapClickListenerImplementor ()
	{
		super ();
		if (getClass () == AMap_OnMapClickListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.AMap+IOnMapClickListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onMapClick (com.amap.api.maps.model.LatLng p0)
	{
		n_onMapClick (p0);
	}

	private native void n_onMapClick (com.amap.api.maps.model.LatLng p0);

	/**
	 * Adding creates the list on first use, so a listener that never receives references never
	 * allocates one; clearing keeps the list for reuse.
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
		// A null list means nothing was ever added, so there is nothing to clear.
		if (refList != null)
			refList.clear ();
	}
}
