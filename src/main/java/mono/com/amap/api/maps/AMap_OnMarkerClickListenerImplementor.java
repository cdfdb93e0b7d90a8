/*
 * Forwards the map's marker-click callback from Java to its registered managed counterpart. The
 * static block registers the native method table, the constructor activates the managed peer, and
 * onMarkerClick returns the native method's boolean unchanged.
 */
package mono.com.amap.api.maps;

public class AMap_OnMarkerClickListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.AMap.OnMarkerClickListener
{
	public static final String __md_methods;
	static {
		// Each newline-terminated entry gives the native method name, its JNI signature, the
		// handler name and the invoker type that supplies it.
		__md_methods = 
			"n_onMarkerClick:(Lcom/amap/api/maps/model/Marker;)Z:GetOnMarkerClick_Lcom_amap_api_maps_model_Marker_Handler:Com.Amap.Api.Maps.AMap/IOnMarkerClickListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Maps.AMap+IOnMarkerClickListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", AMap_OnMarkerClickListenerImplementor.class, __md_methods);
	}
	
	public AMap_OnMarkerClickListenerImplementor ()
	{
		super ();
		if (getClass () == AMap_OnMarkerClickListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.AMap+IOnMarkerClickListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}
	
	public boolean onMarkerClick (com.amap.api.maps.model.Marker marker)
	{
		return n_onMarkerClick (marker);
	}
	
	private native boolean n_onMarkerClick (com.amap.api.maps.model.Marker marker);
	/**
	 * Created on the first add, so an instance that never receives a reference allocates no list.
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
		if (refList != null)
			refList.clear ();
	}
}
