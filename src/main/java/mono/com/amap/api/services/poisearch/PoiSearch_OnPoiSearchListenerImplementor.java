/*
 * Relays POI search callbacks from the map library to managed code. Class initialization registers
 * the native methods with the Mono runtime before any instance exists. The constructor ties each
 * object to a managed peer, and both callbacks forward their arguments unchanged.
 */
package mono.com.amap.api.services.poisearch;

public class PoiSearch_OnPoiSearchListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.services.poisearch.PoiSearch.OnPoiSearchListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-ended entry gives a native method name, its JNI signature, and the managed
		// handler getter and invoker type; the names must match the native declarations below.
		__md_methods = 
			"n_onPoiItemSearched:(Lcom/amap/api/services/core/PoiItem;I)V:GetOnPoiItemSearched_Lcom_amap_api_services_core_PoiItem_IHandler:Com.Amap.Api.Services.Poisearch.PoiSearch/IOnPoiSearchListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onPoiSearched:(Lcom/amap/api/services/poisearch/PoiResult;I)V:GetOnPoiSearched_Lcom_amap_api_services_poisearch_PoiResult_IHandler:Com.Amap.Api.Services.Poisearch.PoiSearch/IOnPoiSearchListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Services.Poisearch.PoiSearch+IOnPoiSearchListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", PoiSearch_OnPoiSearchListenerImplementor.class, __md_methods);
	}


	public PoiSearch_OnPoiSearchListenerImplementor ()
	{
		// Subclasses skip this, so only an exact instance activates its managed peer here, with an
		// empty signature and no arguments.
		if (getClass () == PoiSearch_OnPoiSearchListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Services.Poisearch.PoiSearch+IOnPoiSearchListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onPoiItemSearched (com.amap.api.services.core.PoiItem item, int code)
	{
		n_onPoiItemSearched (item, code);
	}

	private native void n_onPoiItemSearched (com.amap.api.services.core.PoiItem item, int code);


	public void onPoiSearched (com.amap.api.services.poisearch.PoiResult result, int code)
	{
		n_onPoiSearched (result, code);
	}

	private native void n_onPoiSearched (com.amap.api.services.poisearch.PoiResult result, int code);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created lazily on the first add, and it keeps duplicates.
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
