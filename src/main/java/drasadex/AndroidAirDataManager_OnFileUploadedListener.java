/*
 * Hands upload-completion events from the Java file uploader to managed code. The static block
 * registers the class with mono.android.Runtime, the constructor activates its managed peer, and
 * onFileUploaded passes the result and flag unchanged to native n_onFileUploaded.
 */
package drasadex;

public class AndroidAirDataManager_OnFileUploadedListener
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.airdata.FileUploader.IOnFileUploadedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onFileUploaded:(Lcom/dradania/casiolib/airdata/FileUploader$Result;Z)V:GetOnFileUploaded_Lcom_dradania_casiolib_airdata_FileUploader_Result_ZHandler:Com.Casio.Casiolib.Airdata.FileUploader/IOnFileUploadedListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("CASIO_Lib.Droid.AndroidAirDataManager+OnFileUploadedListener, CASIO_Lib.Droid", AndroidAirDataManager_OnFileUploadedListener.class, __md_methods);
	}


	public AndroidAirDataManager_OnFileUploadedListener ()
	{
		super ();
		// The exact-class check skips activation while a subclass is being built, so only a direct
		// instance of this type activates the managed peer, and it does so with no constructor
		// arguments.
		if (getClass () == AndroidAirDataManager_OnFileUploadedListener.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidAirDataManager+OnFileUploadedListener, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onFileUploaded (com.dradania.casiolib.airdata.FileUploader.Result result, boolean flag)
	{
		n_onFileUploaded (result, flag);
	}

	private native void n_onFileUploaded (com.dradania.casiolib.airdata.FileUploader.Result result, boolean flag);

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
