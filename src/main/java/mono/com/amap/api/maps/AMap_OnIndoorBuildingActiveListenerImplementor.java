/*
 * Passes indoor building activation events, carrying IndoorBuildingInfo, from the map into managed
 * code. The static block registers the single native method with the Mono runtime, and the
 * constructor activates the managed peer. OnIndoorBuilding, capitalised as in the interface it
 * implements, hands each call to that native method.
 */
package mono.com.amap.api.maps;

public class AMap_OnIndoorBuildingActiveListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.AMap.OnIndoorBuildingActiveListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_OnIndoorBuilding:(Lcom/amap/api/maps/model/IndoorBuildingInfo;)V:GetOnIndoorBuilding_Lcom_amap_api_maps_model_IndoorBuildingInfo_Handler:Com.Amap.Api.Maps.AMap/IOnIndoorBuildingActiveListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Maps.AMap+IOnIndoorBuildingActiveListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", AMap_OnIndoorBuildingActiveListenerImplementor.class, __md_methods);
	}


	public AMap_OnIndoorBuildingActiveListenerImplementor ()
	{
		super ();
		if (getClass () == AMap_OnIndoorBuildingActiveListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.AMap+IOnIndoorBuildingActiveListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The argument is passed straight through with no null check here.
	 */
	public void OnIndoorBuilding (com.amap.api.maps.model.IndoorBuildingInfo p0)
	{
		n_OnIndoorBuilding (p0);
	}

	private native void n_OnIndoorBuilding (com.amap.api.maps.model.IndoorBuildingInfo p0);

	/**
	 * Holds objects passed to monodroidAddReference so they stay reachable for as long as this
	 * listener is.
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
