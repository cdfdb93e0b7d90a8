/*
 * Java peer for the Mono Android runtime that implements the geofence listener.
 * onGeoFenceCreateFinished passes the fence list, error code and custom id unchanged to a native
 * method registered in the static block. The constructor activates the managed counterpart only
 * for this exact class, and refList holds objects the runtime asks to keep reachable.
 */
package mono.com.amap.api.fence;

public class GeoFenceListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.fence.GeoFenceListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The JNI signature (Ljava/util/List;ILjava/lang/String;)V must match the three parameters
		// of the native method, in order.
		__md_methods = 
			"n_onGeoFenceCreateFinished:(Ljava/util/List;ILjava/lang/String;)V:GetOnGeoFenceCreateFinished_Ljava_util_List_ILjava_lang_String_Handler:Com.Amap.Api.Fence.IGeoFenceListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Fence.IGeoFenceListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", GeoFenceListenerImplementor.class, __md_methods);
	}


	public GeoFenceListenerImplementor ()
	{
		super ();
		// Subclass instances skip this activation and bind their own managed types.
		if (getClass () == GeoFenceListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Fence.IGeoFenceListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onGeoFenceCreateFinished (java.util.List geoFenceList, int errorCode, java.lang.String customId)
	{
		n_onGeoFenceCreateFinished (geoFenceList, errorCode, customId);
	}

	private native void n_onGeoFenceCreateFinished (java.util.List geoFenceList, int errorCode, java.lang.String customId);

	private java.util.ArrayList refList;
	/**
	 * The list is allocated on the first call, and each added object stays reachable until it is
	 * cleared.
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
