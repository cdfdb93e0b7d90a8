/*
 * Reports to managed code whether an altimeter correction finished successfully. Because the class
 * registers at load time and activates its peer in the constructor, onFinishCorrectAltimeter can
 * reach the native handler as soon as an instance exists.
 */
package drasadex;

public class AndroidLocationAndHeightManager_ConcurrentAltimeterListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.location.LocationAndHeightServer.IOnCorrectAltimeterListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The entry maps the one-boolean, void-returning finish callback to its managed handler
		// getter and to the invoker nested in the location server type.
		__md_methods = 
			"n_onFinishCorrectAltimeter:(Z)V:GetOnFinishCorrectAltimeter_ZHandler:Com.Casio.Casiolib.Location.LocationAndHeightServer/IOnCorrectAltimeterListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("CASIO_Lib.Droid.AndroidLocationAndHeightManager+ConcurrentAltimeterListener, CASIO_Lib.Droid", AndroidLocationAndHeightManager_ConcurrentAltimeterListener.class, __md_methods);
	}


	public AndroidLocationAndHeightManager_ConcurrentAltimeterListener ()
	{
		super ();
		// The getClass comparison confines activation to exact instances; the empty signature
		// means no constructor arguments.
		if (this.getClass () == AndroidLocationAndHeightManager_ConcurrentAltimeterListener.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidLocationAndHeightManager+ConcurrentAltimeterListener, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onFinishCorrectAltimeter (boolean success)
	{
		// The success flag is forwarded unchanged.
		n_onFinishCorrectAltimeter (success);
	}

	private native void n_onFinishCorrectAltimeter (boolean success);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// Once created, the list only grows until it is cleared.
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
