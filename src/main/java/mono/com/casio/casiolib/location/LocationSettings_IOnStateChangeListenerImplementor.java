/*
 * Java peer that passes each onSettingsStateChange callback into managed code through the Mono
 * runtime. The static block registers the native method table once, when the class is initialized.
 * The constructor then binds a managed counterpart. Each callback passes its flag straight to the
 * native method, whose body runs on the managed side.
 */
package mono.com.casio.casiolib.location;

public class LocationSettings_IOnStateChangeListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.location.LocationSettings.IOnStateChangeListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-terminated entry gives the native Java method, its JNI signature ((Z)V
		// takes one boolean and returns void), the managed handler getter and the invoker type
		// that resolves it.
		__md_methods = 
			"n_onSettingsStateChange:(Z)V:GetOnSettingsStateChange_ZHandler:Com.Casio.Casiolib.Location.LocationSettings/IOnStateChangeListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Location.LocationSettings+IOnStateChangeListenerImplementor, BindingLibrary.Droid", LocationSettings_IOnStateChangeListenerImplementor.class, __md_methods);
	}


	public LocationSettings_IOnStateChangeListenerImplementor ()
	{
		super ();
		// The managed type is activated only when the object is exactly this class, so a subclass
		// does not get bound to this managed type name.
		if (getClass () == LocationSettings_IOnStateChangeListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Location.LocationSettings+IOnStateChangeListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onSettingsStateChange (boolean p0)
	{
		n_onSettingsStateChange (p0);
	}

	private native void n_onSettingsStateChange (boolean p0);

	/**
	 * Keeps objects reachable on the Java side for the managed peer. The list is created on the
	 * first add, and clearing it empties it but keeps it.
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
