/*
 * Relays bus, drive, ride and walk route search results from the map library to managed code. The
 * static block registers four native methods with the Mono runtime, and the constructor activates
 * a managed peer for exact instances. Each of the four callbacks forwards its result and status
 * code to the matching native method. The reference list lets the peer keep Java objects reachable
 * until it clears them.
 */
package mono.com.amap.api.services.route;

public class RouteSearch_OnRouteSearchListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.services.route.RouteSearch.OnRouteSearchListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The entries share one invoker type and differ only in method name, result class and
		// handler getter; adding a callback means adding an entry here and a matching native
		// method.
		__md_methods = 
			"n_onBusRouteSearched:(Lcom/amap/api/services/route/BusRouteResult;I)V:GetOnBusRouteSearched_Lcom_amap_api_services_route_BusRouteResult_IHandler:Com.Amap.Api.Services.Route.RouteSearch/IOnRouteSearchListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onDriveRouteSearched:(Lcom/amap/api/services/route/DriveRouteResult;I)V:GetOnDriveRouteSearched_Lcom_amap_api_services_route_DriveRouteResult_IHandler:Com.Amap.Api.Services.Route.RouteSearch/IOnRouteSearchListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onRideRouteSearched:(Lcom/amap/api/services/route/RideRouteResult;I)V:GetOnRideRouteSearched_Lcom_amap_api_services_route_RideRouteResult_IHandler:Com.Amap.Api.Services.Route.RouteSearch/IOnRouteSearchListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onWalkRouteSearched:(Lcom/amap/api/services/route/WalkRouteResult;I)V:GetOnWalkRouteSearched_Lcom_amap_api_services_route_WalkRouteResult_IHandler:Com.Amap.Api.Services.Route.RouteSearch/IOnRouteSearchListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Services.Route.RouteSearch+IOnRouteSearchListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", RouteSearch_OnRouteSearchListenerImplementor.class, __md_methods);
	}


	public RouteSearch_OnRouteSearchListenerImplementor ()
	{
		// Checking the exact class keeps subclass construction from triggering this activation.
		if (getClass () == RouteSearch_OnRouteSearchListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Services.Route.RouteSearch+IOnRouteSearchListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onBusRouteSearched (com.amap.api.services.route.BusRouteResult result, int code)
	{
		n_onBusRouteSearched (result, code);
	}

	private native void n_onBusRouteSearched (com.amap.api.services.route.BusRouteResult result, int code);


	public void onDriveRouteSearched (com.amap.api.services.route.DriveRouteResult result, int code)
	{
		n_onDriveRouteSearched (result, code);
	}

	private native void n_onDriveRouteSearched (com.amap.api.services.route.DriveRouteResult result, int code);


	/**
	 * Like the other three callbacks, it does no filtering in Java, so every call reaches the
	 * managed handler.
	 */
	public void onRideRouteSearched (com.amap.api.services.route.RideRouteResult result, int code)
	{
		n_onRideRouteSearched (result, code);
	}

	private native void n_onRideRouteSearched (com.amap.api.services.route.RideRouteResult result, int code);


	public void onWalkRouteSearched (com.amap.api.services.route.WalkRouteResult result, int code)
	{
		n_onWalkRouteSearched (result, code);
	}

	private native void n_onWalkRouteSearched (com.amap.api.services.route.WalkRouteResult result, int code);

	private java.util.ArrayList refList;
	/**
	 * Any object may be added, and the same object can appear more than once.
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
