/*
 * Carries the offline map manager's verify-complete notice into managed code through one
 * no-argument native method. That method is registered when the class loads and is bound to a
 * managed peer created by the constructor.
 */
package mono.com.amap.api.maps.offlinemap;

public class OfflineMapManager_OfflineLoadedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.offlinemap.OfflineMapManager.OfflineLoadedListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onVerifyComplete:()V:GetOnVerifyCompleteHandler:Com.Amap.Api.Maps.Offlinemap.OfflineMapManager/IOfflineLoadedListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Maps.Offlinemap.OfflineMapManager+IOfflineLoadedListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", OfflineMapManager_OfflineLoadedListenerImplementor.class, __md_methods);
	}


	public OfflineMapManager_OfflineLoadedListenerImplementor ()
	{
		super ();
		// Only exact instances of this class activate the peer, and they pass no constructor
		// arguments.
		if (getClass () == OfflineMapManager_OfflineLoadedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.Offlinemap.OfflineMapManager+IOfflineLoadedListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onVerifyComplete ()
	{
		// There is nothing to pass, so the managed handler receives only the call itself.
		n_onVerifyComplete ();
	}

	private native void n_onVerifyComplete ();

	private java.util.ArrayList refList;
	/**
	 * Objects added here stay strongly reachable from Java until monodroidClearReferences runs.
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
