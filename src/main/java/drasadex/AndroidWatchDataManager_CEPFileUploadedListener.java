/*
 * Passes an upload-finished signal from the uploader library to a managed handler. onFileUploaded
 * forwards its boolean to a native method, and the Mono runtime binds that method when the static
 * block registers this class.
 */
package drasadex;

public class AndroidWatchDataManager_CEPFileUploadedListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.airdata.cep.CEPFileUploader.IOnFileUploadedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry holds the native method name, its JNI signature ((Z)V means one boolean in
		// and nothing out), the handler getter and the invoker type, and ends in a newline.
		__md_methods = 
			"n_onFileUploaded:(Z)V:GetOnFileUploaded_ZHandler:Com.Casio.Casiolib.Airdata.Cep.CEPFileUploader/IOnFileUploadedListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("CASIO_Lib.Droid.AndroidWatchDataManager+CEPFileUploadedListener, CASIO_Lib.Droid", AndroidWatchDataManager_CEPFileUploadedListener.class, __md_methods);
	}


	public AndroidWatchDataManager_CEPFileUploadedListener ()
	{
		super ();
		// Only an instance of exactly this class activates its managed peer here; a subclass
		// instance skips this call.
		if (getClass () == AndroidWatchDataManager_CEPFileUploadedListener.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidWatchDataManager+CEPFileUploadedListener, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onFileUploaded (boolean p0)
	{
		n_onFileUploaded (p0);
	}

	private native void n_onFileUploaded (boolean p0);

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
