/*
 * Forwards the map's cache-removal completion callback, with its boolean flag, to a managed
 * implementation through a native method that is registered with the Mono runtime when the class
 * loads.
 */
package mono.com.amap.api.maps;

public class AMap_OnCacheRemoveListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.AMap.OnCacheRemoveListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onRemoveCacheFinish:(Z)V:GetOnRemoveCacheFinish_ZHandler:Com.Amap.Api.Maps.AMap/IOnCacheRemoveListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Maps.AMap+IOnCacheRemoveListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", AMap_OnCacheRemoveListenerImplementor.class, __md_methods);
	}


	public AMap_OnCacheRemoveListenerImplementor ()
	{
		super ();
		// The check skips activation for subclasses, so only an instance of exactly this class
		// gets a managed peer created here, using the no-argument constructor signature "" and an
		// empty argument array.
		if (getClass () == AMap_OnCacheRemoveListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.AMap+IOnCacheRemoveListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onRemoveCacheFinish (boolean p0)
	{
		n_onRemoveCacheFinish (p0);
	}

	private native void n_onRemoveCacheFinish (boolean p0);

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
