/*
 * Forwards a generic finish callback carrying one success flag into managed code. The class
 * registers its single native method when it loads and activates its managed peer when it is
 * constructed.
 */
package drasadex;

public class AndroidTideManager_OnRemoteRssiChangedListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.common.IOnFinishListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The boolean onFinish binds through the common finish-listener invoker; this entry's
		// signature differs from the serial callback's onFinish, which takes a response object.
		__md_methods = 
			"n_onFinish:(Z)V:GetOnFinish_ZHandler:Com.Casio.Casiolib.Ble.Common.IOnFinishListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("CASIO_Lib.Droid.AndroidTideManager+OnRemoteRssiChangedListener, CASIO_Lib.Droid", AndroidTideManager_OnRemoteRssiChangedListener.class, __md_methods);
	}


	public AndroidTideManager_OnRemoteRssiChangedListener ()
	{
		super ();
		// Activation uses an empty signature and an empty argument array.
		if (this.getClass () == AndroidTideManager_OnRemoteRssiChangedListener.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidTideManager+OnRemoteRssiChangedListener, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onFinish (boolean success)
	{
		// The success flag reaches the managed handler unchanged.
		n_onFinish (success);
	}

	private native void n_onFinish (boolean success);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// Holding the object here keeps it reachable while this peer is alive.
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
