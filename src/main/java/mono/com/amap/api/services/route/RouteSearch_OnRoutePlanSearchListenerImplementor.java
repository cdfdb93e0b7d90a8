/*
 * Relays drive route plan results from the map library to a managed handler, using the same
 * register, activate and forward steps as the other listener wrappers, with one registered native
 * method behind the single callback.
 */
package mono.com.amap.api.services.route;

public class RouteSearch_OnRoutePlanSearchListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.services.route.RouteSearch.OnRoutePlanSearchListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The single entry binds n_onDriveRoutePlanSearched, which takes a result object and an
		// int and returns void, to its managed handler.
		__md_methods = 
			"n_onDriveRoutePlanSearched:(Lcom/amap/api/services/route/DriveRoutePlanResult;I)V:GetOnDriveRoutePlanSearched_Lcom_amap_api_services_route_DriveRoutePlanResult_IHandler:Com.Amap.Api.Services.Route.RouteSearch/IOnRoutePlanSearchListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Services.Route.RouteSearch+IOnRoutePlanSearchListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", RouteSearch_OnRoutePlanSearchListenerImplementor.class, __md_methods);
	}


	public RouteSearch_OnRoutePlanSearchListenerImplementor ()
	{
		if (getClass () == RouteSearch_OnRoutePlanSearchListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Services.Route.RouteSearch+IOnRoutePlanSearchListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onDriveRoutePlanSearched (com.amap.api.services.route.DriveRoutePlanResult result, int code)
	{
		// The result and code are forwarded as received, including a null result.
		n_onDriveRoutePlanSearched (result, code);
	}

	private native void n_onDriveRoutePlanSearched (com.amap.api.services.route.DriveRoutePlanResult result, int code);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing keeps the list object, so later adds reuse it.
		if (refList != null)
			refList.clear ();
	}
}
