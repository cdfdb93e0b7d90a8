/*
 * Carries the response of a watch serial-number request from Java to managed code. The native
 * onFinish is bound when the class loads, and each instance is paired with a managed peer in its
 * constructor. The response object passes through untouched.
 */
package drasadex;

public class AndroidPPLAuthenticate_GetSerialCallback
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.util.WatchSerialGetter.OnGetSerialCallback
{
/** @hide */
	public static final String __md_methods;
	static {
		// The descriptor takes one GetSerialResponse, a nested type of WatchSerialGetter, and
		// returns void; the handler getter name repeats that descriptor with underscores.
		__md_methods = 
			"n_onFinish:(Lcom/dradania/casiolib/util/WatchSerialGetter$GetSerialResponse;)V:GetOnFinish_Lcom_dradania_casiolib_util_WatchSerialGetter_GetSerialResponse_Handler:Com.Casio.Casiolib.Util.WatchSerialGetter/IOnGetSerialCallbackInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("CASIO_Lib.Droid.AndroidPPLAuthenticate+GetSerialCallback, CASIO_Lib.Droid", AndroidPPLAuthenticate_GetSerialCallback.class, __md_methods);
	}


	public AndroidPPLAuthenticate_GetSerialCallback ()
	{
		super ();
		// The check on the exact class keeps a subclass instance from being activated under this
		// class's managed name.
		if (this.getClass () == AndroidPPLAuthenticate_GetSerialCallback.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidPPLAuthenticate+GetSerialCallback, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onFinish (com.dradania.casiolib.util.WatchSerialGetter.GetSerialResponse response)
	{
		// No validation happens here, so a null response reaches the managed handler as null.
		n_onFinish (response);
	}

	private native void n_onFinish (com.dradania.casiolib.util.WatchSerialGetter.GetSerialResponse response);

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
		// The list is emptied but kept, so the next added reference does not allocate a new one.
		if (refList != null)
			refList.clear ();
	}
}
