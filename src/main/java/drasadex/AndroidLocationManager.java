/*
 * Tells managed code when the location settings state changes, through one boolean callback. Here
 * the wrapper is a top-level managed type, not a nested one, so its registration name has no
 * plus-separated outer type.
 */
package drasadex;

public class AndroidLocationManager
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.location.LocationSettings.IOnStateChangeListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// (Z)V binds onSettingsStateChange to a handler taking one boolean.
		__md_methods = 
			"n_onSettingsStateChange:(Z)V:GetOnSettingsStateChange_ZHandler:Com.Casio.Casiolib.Location.LocationSettings/IOnStateChangeListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("CASIO_Lib.Droid.AndroidLocationManager, CASIO_Lib.Droid", AndroidLocationManager.class, __md_methods);
	}


	public AndroidLocationManager ()
	{
		super ();
		// Activation is limited to exact instances and uses no arguments.
		if (this.getClass () == AndroidLocationManager.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidLocationManager, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onSettingsStateChange (boolean state)
	{
		// Each state change is forwarded without any caching or comparison against the previous
		// state.
		n_onSettingsStateChange (state);
	}

	private native void n_onSettingsStateChange (boolean state);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
