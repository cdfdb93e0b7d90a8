/*
 * Forwards the end of a location request, a LocationResultInfo object, from Java into managed code
 * through a native method. The static block registers the method table at class initialisation.
 * The constructor activates the managed peer when the instance is exactly this class. Objects
 * added through monodroidAddReference stay referenced in refList until monodroidClearReferences
 * empties it.
 */
package mono.com.casio.casiolib.location;

public class LocationAndHeightManager_IRequestFinishListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.location.LocationAndHeightManager.IRequestFinishListener
{
	public static final String __md_methods;
	// Registers the native method bindings with the Mono runtime
	static {
		__md_methods = 
			"n_onRequestGetLocationFinish:(Lcom/dradania/casiolib/location/LocationAndHeightManager$LocationResultInfo;)V:GetOnRequestGetLocationFinish_Lcom_dradania_casiolib_location_LocationAndHeightManager_LocationResultInfo_Handler:Com.Casio.Casiolib.Location.LocationAndHeightManager/IRequestFinishListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Location.LocationAndHeightManager+IRequestFinishListenerImplementor, BindingLibrary.Droid", LocationAndHeightManager_IRequestFinishListenerImplementor.class, __md_methods);
	}


	public LocationAndHeightManager_IRequestFinishListenerImplementor ()
	{
		// A subclass fails this exact class check and so skips activation here.
		if (getClass () == LocationAndHeightManager_IRequestFinishListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Location.LocationAndHeightManager+IRequestFinishListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onRequestGetLocationFinish (com.dradania.casiolib.location.LocationAndHeightManager.LocationResultInfo p0)
	{
		// p0 is passed as the same object reference, with no copy or null check.
		n_onRequestGetLocationFinish (p0);
	}

	private native void n_onRequestGetLocationFinish (com.dradania.casiolib.location.LocationAndHeightManager.LocationResultInfo p0);

	/**
	 * The list is untyped and lazily created; it holds strong references, so added objects cannot
	 * be collected while listed.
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
		// Clearing empties the list but keeps it allocated, so later adds reuse it.
		if (refList != null)
			refList.clear ();
	}
}
