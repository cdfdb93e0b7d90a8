/*
 * Passes an int location-indicator command from Java to managed code through a native method.
 * Class initialisation registers the native method table. Construction of an exact instance
 * activates the managed peer. refList holds objects on behalf of that peer until
 * monodroidClearReferences empties it.
 */
package mono.com.casio.casiolib.location;

public class LocationAndHeightServer_IReceiveLocationIndicatorCommandListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.location.LocationAndHeightServer.IReceiveLocationIndicatorCommandListener
{
	public static final String __md_methods;
	// Registers the native method bindings with the Mono runtime
	static {
		// "(I)V" is one int and a void return; the handler name ends in "_I" to match.
		__md_methods = 
			"n_onReceiveLocationIndicatorCommand:(I)V:GetOnReceiveLocationIndicatorCommand_IHandler:Com.Casio.Casiolib.Location.LocationAndHeightServer/IReceiveLocationIndicatorCommandListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Location.LocationAndHeightServer+IReceiveLocationIndicatorCommandListenerImplementor, BindingLibrary.Droid", LocationAndHeightServer_IReceiveLocationIndicatorCommandListenerImplementor.class, __md_methods);
	}


	public LocationAndHeightServer_IReceiveLocationIndicatorCommandListenerImplementor ()
	{
		// Only direct instances trigger activation, so subclasses avoid a second, conflicting
		// managed peer.
		if (getClass () == LocationAndHeightServer_IReceiveLocationIndicatorCommandListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Location.LocationAndHeightServer+IReceiveLocationIndicatorCommandListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Any int value, including negatives, is passed on without range checks.
	 */
	public void onReceiveLocationIndicatorCommand (int p0)
	{
		n_onReceiveLocationIndicatorCommand (p0);
	}

	private native void n_onReceiveLocationIndicatorCommand (int p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// clear drops all held references at once; the list object itself stays for later adds.
		if (refList != null)
			refList.clear ();
	}
}
