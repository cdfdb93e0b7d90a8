/*
 * Relays the three marker-drag callbacks to a managed counterpart through native methods. The
 * static initializer binds each native method to its handler by name and signature, so the three
 * entries must stay in step with the three native declarations below. Each public callback only
 * delegates, so any order of start, drag and end comes from the caller.
 */
package mono.com.amap.api.maps;

public class AMap_OnMarkerDragListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.AMap.OnMarkerDragListener
{
	public static final String __md_methods;
	static {
		// The trailing empty string closes the concatenation after the last newline, so a new
		// callback needs its own newline-terminated line that matches a native declaration.
		__md_methods = 
			"n_onMarkerDrag:(Lcom/amap/api/maps/model/Marker;)V:GetOnMarkerDrag_Lcom_amap_api_maps_model_Marker_Handler:Com.Amap.Api.Maps.AMap/IOnMarkerDragListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onMarkerDragEnd:(Lcom/amap/api/maps/model/Marker;)V:GetOnMarkerDragEnd_Lcom_amap_api_maps_model_Marker_Handler:Com.Amap.Api.Maps.AMap/IOnMarkerDragListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onMarkerDragStart:(Lcom/amap/api/maps/model/Marker;)V:GetOnMarkerDragStart_Lcom_amap_api_maps_model_Marker_Handler:Com.Amap.Api.Maps.AMap/IOnMarkerDragListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Maps.AMap+IOnMarkerDragListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", AMap_OnMarkerDragListenerImplementor.class, __md_methods);
	}
	
	public AMap_OnMarkerDragListenerImplementor ()
	{
		super ();
		// Activation runs only for an exact instance of this class; a subclass instance skips it
		// here.
		if (getClass () == AMap_OnMarkerDragListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.AMap+IOnMarkerDragListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}
	
	public void onMarkerDrag (com.amap.api.maps.model.Marker marker)
	{
		n_onMarkerDrag (marker);
	}
	
	private native void n_onMarkerDrag (com.amap.api.maps.model.Marker marker);
	
	public void onMarkerDragEnd (com.amap.api.maps.model.Marker marker)
	{
		n_onMarkerDragEnd (marker);
	}
	
	private native void n_onMarkerDragEnd (com.amap.api.maps.model.Marker marker);
	
	public void onMarkerDragStart (com.amap.api.maps.model.Marker marker)
	{
		n_onMarkerDragStart (marker);
	}
	
	private native void n_onMarkerDragStart (com.amap.api.maps.model.Marker marker);
	/**
	 * Holds objects passed to monodroidAddReference so they stay reachable from Java for as long
	 * as this instance is.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	/**
	 * Empties the list but keeps it, so a later add reuses it; if nothing was ever added, this
	 * does nothing.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
