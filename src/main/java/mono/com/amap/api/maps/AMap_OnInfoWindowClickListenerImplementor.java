/*
 * Forwards info window clicks on map markers to managed code. Loading the class registers
 * n_onInfoWindowClick with the Mono runtime, and construction activates the managed peer.
 * onInfoWindowClick then passes the clicked Marker straight to that native method.
 */
package mono.com.amap.api.maps;

public class AMap_OnInfoWindowClickListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.AMap.OnInfoWindowClickListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onInfoWindowClick:(Lcom/amap/api/maps/model/Marker;)V:GetOnInfoWindowClick_Lcom_amap_api_maps_model_Marker_Handler:Com.Amap.Api.Maps.AMap/IOnInfoWindowClickListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Maps.AMap+IOnInfoWindowClickListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", AMap_OnInfoWindowClickListenerImplementor.class, __md_methods);
	}


	/**
	 * Activation is limited to exact instances of this class, so a subclass calling super() skips
	 * it; the empty signature string selects the managed no-argument constructor.
	 */
	public AMap_OnInfoWindowClickListenerImplementor ()
	{
		super ();
		if (getClass () == AMap_OnInfoWindowClickListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.AMap+IOnInfoWindowClickListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onInfoWindowClick (com.amap.api.maps.model.Marker p0)
	{
		n_onInfoWindowClick (p0);
	}

	private native void n_onInfoWindowClick (com.amap.api.maps.model.Marker p0);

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
