/*
 * Relays camera movement events to managed code: onCameraChange and onCameraChangeFinish each pass
 * their CameraPosition unchanged to a native counterpart. Both natives are listed in __md_methods,
 * so the static block binds them before any instance exists. The constructor then activates the
 * managed peer, so callbacks reach an already registered class.
 */
package mono.com.amap.api.maps;

public class AMap_OnCameraChangeListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.AMap.OnCameraChangeListener
{
	public static final String __md_methods;
	static {
		// There are two entries, one per callback, and both name the same invoker type; the
		// register call below must see the finished string.
		__md_methods = 
			"n_onCameraChange:(Lcom/amap/api/maps/model/CameraPosition;)V:GetOnCameraChange_Lcom_amap_api_maps_model_CameraPosition_Handler:Com.Amap.Api.Maps.AMap/IOnCameraChangeListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onCameraChangeFinish:(Lcom/amap/api/maps/model/CameraPosition;)V:GetOnCameraChangeFinish_Lcom_amap_api_maps_model_CameraPosition_Handler:Com.Amap.Api.Maps.AMap/IOnCameraChangeListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Maps.AMap+IOnCameraChangeListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", AMap_OnCameraChangeListenerImplementor.class, __md_methods);
	}


	public AMap_OnCameraChangeListenerImplementor ()
	{
		super ();
		if (getClass () == AMap_OnCameraChangeListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.AMap+IOnCameraChangeListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onCameraChange (com.amap.api.maps.model.CameraPosition p0)
	{
		n_onCameraChange (p0);
	}

	private native void n_onCameraChange (com.amap.api.maps.model.CameraPosition p0);


	public void onCameraChangeFinish (com.amap.api.maps.model.CameraPosition p0)
	{
		n_onCameraChangeFinish (p0);
	}

	private native void n_onCameraChangeFinish (com.amap.api.maps.model.CameraPosition p0);

	/**
	 * Created lazily on the first added reference; clearing empties it without releasing the list
	 * itself.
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
