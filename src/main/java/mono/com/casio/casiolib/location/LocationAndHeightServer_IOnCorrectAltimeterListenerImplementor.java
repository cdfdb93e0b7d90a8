/*
 * Reports whether an altimeter correction finished, as one boolean passed to managed code through
 * a native method. The static block registers that method as the class initialises. The
 * constructor activates a managed peer for direct instances. refList keeps any Java objects the
 * peer adds reachable until it clears them.
 */
package mono.com.casio.casiolib.location;

public class LocationAndHeightServer_IOnCorrectAltimeterListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.location.LocationAndHeightServer.IOnCorrectAltimeterListener
{
	public static final String __md_methods;
	// Registers the native method bindings with the Mono runtime
	static {
		// "(Z)V" means one boolean argument and a void return, which the handler name echoes as
		// "_Z".
		__md_methods = 
			"n_onFinishCorrectAltimeter:(Z)V:GetOnFinishCorrectAltimeter_ZHandler:Com.Casio.Casiolib.Location.LocationAndHeightServer/IOnCorrectAltimeterListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Location.LocationAndHeightServer+IOnCorrectAltimeterListenerImplementor, BindingLibrary.Droid", LocationAndHeightServer_IOnCorrectAltimeterListenerImplementor.class, __md_methods);
	}


	public LocationAndHeightServer_IOnCorrectAltimeterListenerImplementor ()
	{
		// Activation passes this object along, with an empty signature and no arguments.
		if (getClass () == LocationAndHeightServer_IOnCorrectAltimeterListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Location.LocationAndHeightServer+IOnCorrectAltimeterListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onFinishCorrectAltimeter (boolean p0)
	{
		n_onFinishCorrectAltimeter (p0);
	}

	private native void n_onFinishCorrectAltimeter (boolean p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// If nothing was ever added, refList is still null, and this call does nothing.
		if (refList != null)
			refList.clear ();
	}
}
