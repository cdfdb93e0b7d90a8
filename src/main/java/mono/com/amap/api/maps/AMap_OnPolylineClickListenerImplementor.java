/*
 * Relays polyline taps on the map to a managed handler. The class registers its native method when
 * it loads, pairs each new instance with a managed peer in the constructor, and keeps a list of
 * Java objects the runtime asks it to hold.
 */
package mono.com.amap.api.maps;

public class AMap_OnPolylineClickListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.AMap.OnPolylineClickListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onPolylineClick:(Lcom/amap/api/maps/model/Polyline;)V:GetOnPolylineClick_Lcom_amap_api_maps_model_Polyline_Handler:Com.Amap.Api.Maps.AMap/IOnPolylineClickListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Maps.AMap+IOnPolylineClickListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", AMap_OnPolylineClickListenerImplementor.class, __md_methods);
	}
	
	public AMap_OnPolylineClickListenerImplementor ()
	{
		super ();
		if (getClass () == AMap_OnPolylineClickListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.AMap+IOnPolylineClickListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}
	
	/**
	 * The polyline is passed straight through; this method adds no checks and returns nothing to
	 * the map.
	 */
	public void onPolylineClick (com.amap.api.maps.model.Polyline polyline)
	{
		n_onPolylineClick (polyline);
	}
	
	private native void n_onPolylineClick (com.amap.api.maps.model.Polyline polyline);
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	/**
	 * The runtime calls this to drop the held references; the list itself is kept for reuse.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
