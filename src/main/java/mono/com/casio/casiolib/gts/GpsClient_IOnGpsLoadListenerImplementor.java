/*
 * Delivers a loaded android.location.Location to managed code: onLoad calls the native n_onLoad
 * with the same object. Registration happens once per class load in the static block. Construction
 * activates the managed peer. The reference list lets that peer hold Java objects.
 */
package mono.com.casio.casiolib.gts;

public class GpsClient_IOnGpsLoadListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.gts.GpsClient.IOnGpsLoadListener
{
	public static final String __md_methods;
	// Registers the native method bindings with the Mono runtime
	static {
		__md_methods = 
			"n_onLoad:(Landroid/location/Location;)V:GetOnLoad_Landroid_location_Location_Handler:Com.Casio.Casiolib.Gts.GpsClient/IOnGpsLoadListenerInvoker, BindingLibrary.Droid\n" +
			"";
		// Ties the managed type name to this Java class and its method table; the native method
		// only works once this has run.
		mono.android.Runtime.register ("Com.Casio.Casiolib.Gts.GpsClient+IOnGpsLoadListenerImplementor, BindingLibrary.Droid", GpsClient_IOnGpsLoadListenerImplementor.class, __md_methods);
	}


	public GpsClient_IOnGpsLoadListenerImplementor ()
	{
		if (getClass () == GpsClient_IOnGpsLoadListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Gts.GpsClient+IOnGpsLoadListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onLoad (android.location.Location p0)
	{
		n_onLoad (p0);
	}

	private native void n_onLoad (android.location.Location p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// The null test covers the case where no reference was ever added; clear keeps the list
		// for reuse.
		if (refList != null)
			refList.clear ();
	}
}
