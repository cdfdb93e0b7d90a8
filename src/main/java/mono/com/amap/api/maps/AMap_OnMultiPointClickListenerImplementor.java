/*
 * Passes taps on multi-point overlay items to a managed handler and returns its boolean to the
 * map. The static block registers the single native method, the constructor activates the managed
 * peer, and the two reference methods keep Java-side objects alive for the peer.
 */
package mono.com.amap.api.maps;

public class AMap_OnMultiPointClickListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.AMap.OnMultiPointClickListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onPointClick:(Lcom/amap/api/maps/model/MultiPointItem;)Z:GetOnPointClick_Lcom_amap_api_maps_model_MultiPointItem_Handler:Com.Amap.Api.Maps.AMap/IOnMultiPointClickListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Maps.AMap+IOnMultiPointClickListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", AMap_OnMultiPointClickListenerImplementor.class, __md_methods);
	}
	
	public AMap_OnMultiPointClickListenerImplementor ()
	{
		super ();
		// Activation passes an empty signature and an empty argument array, matching this
		// no-argument constructor.
		if (getClass () == AMap_OnMultiPointClickListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.AMap+IOnMultiPointClickListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}
	
	public boolean onPointClick (com.amap.api.maps.model.MultiPointItem item)
	{
		return n_onPointClick (item);
	}
	
	private native boolean n_onPointClick (com.amap.api.maps.model.MultiPointItem item);
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	/**
	 * Clearing drops the held references; when no reference was ever added, the list is still null
	 * and nothing happens.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
