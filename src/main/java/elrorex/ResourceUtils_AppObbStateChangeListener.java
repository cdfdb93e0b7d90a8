/*
 * Receiver for Android's OBB state-change callbacks. It extends OnObbStateChangeListener and
 * passes every notification to a managed handler. Android storage reports the OBB file path and an
 * integer state code, and both go through unchanged. Registration at class load binds the native
 * method, and the constructor activates the managed peer.
 */
package elrorex;

public class ResourceUtils_AppObbStateChangeListener
	extends android.os.storage.OnObbStateChangeListener
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onObbStateChange:(Ljava/lang/String;I)V:GetOnObbStateChange_Ljava_lang_String_IHandler\n" +
			"";
		// The signature here, a String and an int returning void, has to match onObbStateChange
		// exactly, or the native binding fails to resolve.
		mono.android.Runtime.register ("CASIO_UI_Kit.Droid.ResourceUtils+AppObbStateChangeListener, CASIO_UI_Kit.Droid", ResourceUtils_AppObbStateChangeListener.class, __md_methods);
	}


	public ResourceUtils_AppObbStateChangeListener ()
	{
		super ();
		if (getClass () == ResourceUtils_AppObbStateChangeListener.class)
			mono.android.TypeManager.Activate ("CASIO_UI_Kit.Droid.ResourceUtils+AppObbStateChangeListener, CASIO_UI_Kit.Droid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onObbStateChange (java.lang.String path, int state)
	{
		// The state integer is not interpreted in Java. The managed handler compares it with the
		// storage manager's state constants.
		n_onObbStateChange (path, state);
	}

	private native void n_onObbStateChange (java.lang.String path, int state);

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
		// Does nothing when no reference was ever kept.
		if (refList != null)
			refList.clear ();
	}
}
