/*
 * Relays truck route search results from the map library to managed code: one native method is
 * registered at class load, the constructor activates a peer, and a single callback forwards the
 * result.
 */
package mono.com.amap.api.services.route;

public class RouteSearch_OnTruckRouteSearchListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.services.route.RouteSearch.OnTruckRouteSearchListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The result class name in this entry must match the parameter type of the native method
		// exactly, spelling included.
		__md_methods = 
			"n_onTruckRouteSearched:(Lcom/amap/api/services/route/TruckRouteRestult;I)V:GetOnTruckRouteSearched_Lcom_amap_api_services_route_TruckRouteRestult_IHandler:Com.Amap.Api.Services.Route.RouteSearch/IOnTruckRouteSearchListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Services.Route.RouteSearch+IOnTruckRouteSearchListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", RouteSearch_OnTruckRouteSearchListenerImplementor.class, __md_methods);
	}


	public RouteSearch_OnTruckRouteSearchListenerImplementor ()
	{
		if (getClass () == RouteSearch_OnTruckRouteSearchListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Services.Route.RouteSearch+IOnTruckRouteSearchListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onTruckRouteSearched (com.amap.api.services.route.TruckRouteRestult result, int code)
	{
		// Arguments pass through unchanged, so a null result or any status code reaches the
		// managed side.
		n_onTruckRouteSearched (result, code);
	}

	private native void n_onTruckRouteSearched (com.amap.api.services.route.TruckRouteRestult result, int code);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Does nothing before the first add, since the list does not exist yet.
		if (refList != null)
			refList.clear ();
	}
}
