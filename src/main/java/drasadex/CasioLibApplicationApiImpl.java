/*
 * Overrides the library's location conversion so that a managed implementation does the work.
 * convertGPSLatLngToChinaLatLng passes its Location to a native method and returns whatever that
 * method returns.
 */
package drasadex;

public class CasioLibApplicationApiImpl
	extends com.dradania.casiolib.application.CasioLibApplicationApi
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// This entry has no invoker type because the method overrides the base class rather than
		// implementing an interface.
		__md_methods = 
			"n_convertGPSLatLngToChinaLatLng:(Landroid/location/Location;)Landroid/location/Location;:GetConvertGPSLatLngToChinaLatLng_Landroid_location_Location_Handler\n" +
			"";
		mono.android.Runtime.register ("CASIO_Lib.Droid.CasioLibApplicationApiImpl, CASIO_Lib.Droid", CasioLibApplicationApiImpl.class, __md_methods);
	}


	public CasioLibApplicationApiImpl ()
	{
		super ();
		if (getClass () == CasioLibApplicationApiImpl.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.CasioLibApplicationApiImpl, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Performs no conversion itself: both the input and the returned Location pass straight
	 * through to the managed handler.
	 */
	public android.location.Location convertGPSLatLngToChinaLatLng (android.location.Location p0)
	{
		return n_convertGPSLatLngToChinaLatLng (p0);
	}

	private native android.location.Location n_convertGPSLatLngToChinaLatLng (android.location.Location p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * The referenced objects can be collected once they are cleared, unless something else still
	 * holds them.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
