/*
 * Lets a Java finish callback reach a managed handler. The static block registers the native
 * method with the Mono Android runtime, the constructor binds a managed peer, and onFinish hands
 * its flag to that native method.
 */
package mono.com.casio.casiolib.ble.client;

public class WatchRamDataWriter_IOnFinishListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.client.WatchRamDataWriter.IOnFinishListener
{
	public static final String __md_methods;
	static {
		// Each entry gives a native method name, its JNI signature, the handler getter and the
		// invoker type; "(Z)V" means one boolean argument and no return value.
		__md_methods = 
			"n_onFinish:(Z)V:GetOnFinish_ZHandler:Com.Casio.Casiolib.Ble.Client.WatchRamDataWriter/IOnFinishListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Client.WatchRamDataWriter+IOnFinishListenerImplementor, BindingLibrary.Droid", WatchRamDataWriter_IOnFinishListenerImplementor.class, __md_methods);
	}


	public WatchRamDataWriter_IOnFinishListenerImplementor ()
	{
		super ();
		// The check compares the runtime class to this exact class, so a subclass skips activation
		// here.
		if (getClass () == WatchRamDataWriter_IOnFinishListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Client.WatchRamDataWriter+IOnFinishListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}

	public void onFinish (boolean p0)
	{
		n_onFinish (p0);
	}

	private native void n_onFinish (boolean p0);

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
