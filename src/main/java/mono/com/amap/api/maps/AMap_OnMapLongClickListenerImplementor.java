/*
 * Forwards long presses on the map, with the pressed LatLng, to managed code. The static block
 * registers n_onMapLongClick with the Mono runtime, and the constructor creates the managed peer.
 * onMapLongClick then relays each call to the native method.
 */
package mono.com.amap.api.maps;

public class AMap_OnMapLongClickListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.AMap.OnMapLongClickListener
{
	public static final String __md_methods;
	static {
		// The JNI signature (Lcom/amap/api/maps/model/LatLng;)V says the native method takes one
		// LatLng and returns void, and it must match the declaration of n_onMapLongClick below.
		__md_methods = 
			"n_onMapLongClick:(Lcom/amap/api/maps/model/LatLng;)V:GetOnMapLongClick_Lcom_amap_api_maps_model_LatLng_Handler:Com.Amap.Api.Maps.AMap/IOnMapLongClickListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Maps.AMap+IOnMapLongClickListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", AMap_OnMapLongClickListenerImplementor.class, __md_methods);
	}


	public AMap_OnMapLongClickListenerImplementor ()
	{
		super ();
		if (getClass () == AMap_OnMapLongClickListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.AMap+IOnMapLongClickListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onMapLongClick (com.amap.api.maps.model.LatLng p0)
	{
		n_onMapLongClick (p0);
	}

	private native void n_onMapLongClick (com.amap.api.maps.model.LatLng p0);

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
