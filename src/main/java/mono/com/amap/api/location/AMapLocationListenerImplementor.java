/*
 * Bridges location updates from the Java listener interface into managed code. Loading the class
 * registers its native method with the Mono runtime, and construction activates a matching managed
 * peer. Each onLocationChanged call is then forwarded through that native method, and the
 * reference list keeps Java objects reachable from this peer.
 */
package mono.com.amap.api.location;

public class AMapLocationListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.location.AMapLocationListener
{
	/**
	 * Each newline-ended entry is colon-separated into native method name, JNI signature, handler
	 * getter and managed invoker type.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onLocationChanged:(Lcom/amap/api/location/AMapLocation;)V:GetOnLocationChanged_Lcom_amap_api_location_AMapLocation_Handler:Com.Amap.Api.Location.IAMapLocationListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Location.IAMapLocationListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", AMapLocationListenerImplementor.class, __md_methods);
	}


	public AMapLocationListenerImplementor ()
	{
		super ();
		if (getClass () == AMapLocationListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Location.IAMapLocationListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onLocationChanged (com.amap.api.location.AMapLocation p0)
	{
		n_onLocationChanged (p0);
	}

	private native void n_onLocationChanged (com.amap.api.location.AMapLocation p0);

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
