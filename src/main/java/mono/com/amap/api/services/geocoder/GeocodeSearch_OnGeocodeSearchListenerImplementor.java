/*
 * Carries geocoding and reverse-geocoding results into managed code. When the class loads, it
 * registers two native methods with mono.android.Runtime. Each constructed instance of exactly
 * this class is then activated as a managed peer. onGeocodeSearched and onRegeocodeSearched
 * forward their result and int code to their native counterparts without checks, so a null result
 * reaches the peer as null. The reference list holds Java objects for the peer until cleared.
 */
package mono.com.amap.api.services.geocoder;

public class GeocodeSearch_OnGeocodeSearchListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each line reads name, JNI signature, handler getter and invoker type. The two entries
		// differ only in the result class and method name.
		__md_methods = 
			"n_onGeocodeSearched:(Lcom/amap/api/services/geocoder/GeocodeResult;I)V:GetOnGeocodeSearched_Lcom_amap_api_services_geocoder_GeocodeResult_IHandler:Com.Amap.Api.Services.Geocoder.GeocodeSearch/IOnGeocodeSearchListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onRegeocodeSearched:(Lcom/amap/api/services/geocoder/RegeocodeResult;I)V:GetOnRegeocodeSearched_Lcom_amap_api_services_geocoder_RegeocodeResult_IHandler:Com.Amap.Api.Services.Geocoder.GeocodeSearch/IOnGeocodeSearchListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Services.Geocoder.GeocodeSearch+IOnGeocodeSearchListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", GeocodeSearch_OnGeocodeSearchListenerImplementor.class, __md_methods);
	}


	public GeocodeSearch_OnGeocodeSearchListenerImplementor ()
	{
		super ();
		// The exact-class test keeps subclasses from being activated under this managed type name.
		if (getClass () == GeocodeSearch_OnGeocodeSearchListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Services.Geocoder.GeocodeSearch+IOnGeocodeSearchListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onGeocodeSearched (com.amap.api.services.geocoder.GeocodeResult p0, int p1)
	{
		n_onGeocodeSearched (p0, p1);
	}

	private native void n_onGeocodeSearched (com.amap.api.services.geocoder.GeocodeResult p0, int p1);


	public void onRegeocodeSearched (com.amap.api.services.geocoder.RegeocodeResult p0, int p1)
	{
		n_onRegeocodeSearched (p0, p1);
	}

	private native void n_onRegeocodeSearched (com.amap.api.services.geocoder.RegeocodeResult p0, int p1);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing releases the held references, and a later add reuses the same list.
		if (refList != null)
			refList.clear ();
	}
}
