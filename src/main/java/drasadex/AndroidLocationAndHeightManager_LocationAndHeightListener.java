/*
 * Passes location results from Java into managed code when a location request finishes. The class
 * has two constructors: one activates the managed peer without arguments, and the other passes a
 * manager object so the managed peer is created with it. Either way, onRequestGetLocationFinish
 * forwards the result info through a native method registered when the class loads.
 */
package drasadex;

public class AndroidLocationAndHeightManager_LocationAndHeightListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.location.LocationAndHeightManager.IRequestFinishListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The signature takes one LocationResultInfo object and returns void; the $ in the
		// descriptor marks it as a nested type.
		__md_methods = 
			"n_onRequestGetLocationFinish:(Lcom/dradania/casiolib/location/LocationAndHeightManager$LocationResultInfo;)V:GetOnRequestGetLocationFinish_Lcom_dradania_casiolib_location_LocationAndHeightManager_LocationResultInfo_Handler:Com.Casio.Casiolib.Location.LocationAndHeightManager/IRequestFinishListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("CASIO_Lib.Droid.AndroidLocationAndHeightManager+LocationAndHeightListener, CASIO_Lib.Droid", AndroidLocationAndHeightManager_LocationAndHeightListener.class, __md_methods);
	}


	public AndroidLocationAndHeightManager_LocationAndHeightListener ()
	{
		super ();
		// This path uses the empty constructor signature, so the managed peer receives no manager.
		if (this.getClass () == AndroidLocationAndHeightManager_LocationAndHeightListener.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidLocationAndHeightManager+LocationAndHeightListener, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
	}


	public AndroidLocationAndHeightManager_LocationAndHeightListener (drasadex.AndroidLocationAndHeightManager manager)
	{
		super ();
		// The second argument names the managed type of the single constructor parameter, and the
		// argument array carries the manager in the same position, so the two must stay in step if
		// parameters change.
		if (this.getClass () == AndroidLocationAndHeightManager_LocationAndHeightListener.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidLocationAndHeightManager+LocationAndHeightListener, CASIO_Lib.Droid", "CASIO_Lib.Droid.AndroidLocationAndHeightManager, CASIO_Lib.Droid", this, new java.lang.Object[] { manager });
	}


	@Override
	public void onRequestGetLocationFinish (com.dradania.casiolib.location.LocationAndHeightManager.LocationResultInfo info)
	{
		// The info object is handed over as is, with no null check on the Java side.
		n_onRequestGetLocationFinish (info);
	}

	private native void n_onRequestGetLocationFinish (com.dradania.casiolib.location.LocationAndHeightManager.LocationResultInfo info);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// Each call appends an entry, even for an object that is already in the list.
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
