/*
 * Forwards point-of-interest taps from the map to a managed handler through one native method. The
 * static block binds n_onPOIClick to its handler through the descriptor string, and that binding
 * happens when the class loads, before any instance exists.
 */
package mono.com.amap.api.maps;

public class AMap_OnPOIClickListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.AMap.OnPOIClickListener
{
	public static final String __md_methods;
	static {
		// The signature (Lcom/amap/api/maps/model/Poi;)V means one Poi argument and a void return,
		// matching n_onPOIClick.
		__md_methods = 
			"n_onPOIClick:(Lcom/amap/api/maps/model/Poi;)V:GetOnPOIClick_Lcom_amap_api_maps_model_Poi_Handler:Com.Amap.Api.Maps.AMap/IOnPOIClickListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Maps.AMap+IOnPOIClickListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", AMap_OnPOIClickListenerImplementor.class, __md_methods);
	}
	
	public AMap_OnPOIClickListenerImplementor ()
	{
		super ();
		if (getClass () == AMap_OnPOIClickListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.AMap+IOnPOIClickListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}
	
	public void onPOIClick (com.amap.api.maps.model.Poi poi)
	{
		n_onPOIClick (poi);
	}
	
	private native void n_onPOIClick (com.amap.api.maps.model.Poi poi);
	private java.util.ArrayList refList;
	/**
	 * Duplicates are kept: adding the same object twice stores it twice until the list is cleared.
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
