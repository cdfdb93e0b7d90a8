/*
 * Delivers the boolean outcome of a privacy-setting request from Java to managed code.
 * Registration binds the native onResult method when the class loads, and construction creates the
 * matching managed instance.
 */
package drasadex;

public class AndroidLibrary_OnPrivacySettingResultCallback
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.util.IOnResultCallback
{
/** @hide */
	public static final String __md_methods;
	static {
		// The invoker named here sits at package level, not inside an outer type, so the entry has
		// no slash segment.
		__md_methods = 
			"n_onResult:(Z)V:GetOnResult_ZHandler:Com.Casio.Casiolib.Util.IOnResultCallbackInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("CASIO_Lib.Droid.AndroidLibrary+OnPrivacySettingResultCallback, CASIO_Lib.Droid", AndroidLibrary_OnPrivacySettingResultCallback.class, __md_methods);
	}


	public AndroidLibrary_OnPrivacySettingResultCallback ()
	{
		super ();
		// No arguments are passed, so the managed peer is built with its parameterless
		// constructor.
		if (this.getClass () == AndroidLibrary_OnPrivacySettingResultCallback.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidLibrary+OnPrivacySettingResultCallback, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onResult (boolean result)
	{
		// The boolean is passed straight through, so any interpretation of true or false happens
		// in managed code.
		n_onResult (result);
	}

	private native void n_onResult (boolean result);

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
