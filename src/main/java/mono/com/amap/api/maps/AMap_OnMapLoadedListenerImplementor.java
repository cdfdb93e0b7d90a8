/*
 * Signals managed code once the map reports it has loaded. onMapLoaded takes no arguments and
 * forwards directly to its registered native method, so the managed side receives only the event
 * itself.
 */
package mono.com.amap.api.maps;

public class AMap_OnMapLoadedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.AMap.OnMapLoadedListener
{
	public static final String __md_methods;
	static {
		// The signature ()V marks a callback with no parameters that returns void, matching
		// onMapLoaded.
		__md_methods = 
			"n_onMapLoaded:()V:GetOnMapLoadedHandler:Com.Amap.Api.Maps.AMap/IOnMapLoadedListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Maps.AMap+IOnMapLoadedListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", AMap_OnMapLoadedListenerImplementor.class, __md_methods);
	}


	public AMap_OnMapLoadedListenerImplementor ()
	{
		super ();
		// Only exact instances activate a managed peer here; subclasses skip this step.
		if (getClass () == AMap_OnMapLoadedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.AMap+IOnMapLoadedListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onMapLoaded ()
	{
		n_onMapLoaded ();
	}

	private native void n_onMapLoaded ();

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
