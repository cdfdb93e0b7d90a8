/*
 * Relays the two app-control listener callbacks from Java into managed code. Each public interface
 * method passes its String argument unchanged to a private native method. The static block binds
 * those native methods by listing them in __md_methods and calling Runtime.register. The
 * constructor activates the managed peer for direct instances, and refList keeps Java objects
 * reachable for that peer until monodroidClearReferences empties it.
 */
package mono.com.casio.casiolib.ble.client;

public class AppControlServer_IAppControlServerListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.client.AppControlServer.IAppControlServerListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-terminated entry gives a native method name, its JNI signature, a handler
		// getter and an invoker type; "(Ljava/lang/String;)V" means one String argument and no
		// return value.
		__md_methods = 
			"n_onChangedAppControlName:(Ljava/lang/String;)V:GetOnChangedAppControlName_Ljava_lang_String_Handler:Com.Casio.Casiolib.Ble.Client.AppControlServer/IAppControlServerListenerInvoker, BindingLibrary.Droid\n" +
			"n_onRegisterAppControl:(Ljava/lang/String;)V:GetOnRegisterAppControl_Ljava_lang_String_Handler:Com.Casio.Casiolib.Ble.Client.AppControlServer/IAppControlServerListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Client.AppControlServer+IAppControlServerListenerImplementor, BindingLibrary.Droid", AppControlServer_IAppControlServerListenerImplementor.class, __md_methods);
	}


	public AppControlServer_IAppControlServerListenerImplementor ()
	{
		super ();
		// Comparing getClass() for equality means activation under this type name happens only for
		// exact instances; a subclass instance is not activated here.
		if (getClass () == AppControlServer_IAppControlServerListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Client.AppControlServer+IAppControlServerListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onChangedAppControlName (java.lang.String p0)
	{
		n_onChangedAppControlName (p0);
	}

	private native void n_onChangedAppControlName (java.lang.String p0);


	public void onRegisterAppControl (java.lang.String p0)
	{
		n_onRegisterAppControl (p0);
	}

	private native void n_onRegisterAppControl (java.lang.String p0);

	/**
	 * Created lazily on the first add, so it stays null for peers that never hold references;
	 * ArrayList keeps duplicates, so an object added twice is held twice.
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
