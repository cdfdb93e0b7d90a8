/*
 * Delivers upload-completion notices from the Java file uploader to a managed handler. Class
 * loading registers a native onFileUploaded with the Mono runtime. Each instance is activated once
 * against its managed counterpart, and every callback forwards the result object and boolean to
 * it.
 */
package mono.com.casio.casiolib.airdata;

import com.dradania.casiolib.airdata.FileUploader;

import mono.android.IGCUserPeer;

public class FileUploader_IOnFileUploadedListenerImplementor
	implements
		IGCUserPeer,
		FileUploader.IOnFileUploadedListener
{
	public static final String __md_methods;
	static {
		// The JNI signature takes a FileUploader$Result object followed by a boolean (Z) and
		// returns void. The handler name encodes the same parameter types.
		__md_methods = 
			"n_onFileUploaded:(Lcom/dradania/casiolib/airdata/FileUploader$Result;Z)V:GetOnFileUploaded_Lcom_dradania_casiolib_airdata_FileUploader_Result_ZHandler:Com.Casio.Casiolib.Airdata.FileUploader/IOnFileUploadedListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Airdata.FileUploader+IOnFileUploadedListenerImplementor, BindingLibrary.Droid", FileUploader_IOnFileUploadedListenerImplementor.class, __md_methods);
	}


	public FileUploader_IOnFileUploadedListenerImplementor ()
	{
		super ();
		// Only an exact instance of this class triggers activation, not a subclass.
		if (getClass () == FileUploader_IOnFileUploadedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Airdata.FileUploader+IOnFileUploadedListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onFileUploaded (com.dradania.casiolib.airdata.FileUploader.Result p0, boolean p1)
	{
		// The result and flag are passed through without checks, so a null result reaches managed
		// code as null.
		n_onFileUploaded (p0, p1);
	}

	private native void n_onFileUploaded (com.dradania.casiolib.airdata.FileUploader.Result p0, boolean p1);

	/**
	 * The list is created on the first add and grows with each call; duplicates are kept, because
	 * ArrayList does not reject them.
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
