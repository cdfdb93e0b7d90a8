/*
 * Forwards the CEP uploader's completion callback, which carries a single boolean, to managed .NET
 * code. The static block binds the native method, the constructor links the instance to its
 * managed peer, and onFileUploaded relays each call directly.
 */
package mono.com.casio.casiolib.airdata.cep;

import com.dradania.casiolib.airdata.cep.CEPFileUploader;

import mono.android.IGCUserPeer;

public class CEPFileUploader_IOnFileUploadedListenerImplementor
	implements
		IGCUserPeer,
		CEPFileUploader.IOnFileUploadedListener
{
	public static final String __md_methods;
	static {
		// One entry, with signature (Z)V: a single boolean argument and a void return.
		__md_methods = 
			"n_onFileUploaded:(Z)V:GetOnFileUploaded_ZHandler:Com.Casio.Casiolib.Airdata.Cep.CEPFileUploader/IOnFileUploadedListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Airdata.Cep.CEPFileUploader+IOnFileUploadedListenerImplementor, BindingLibrary.Droid", CEPFileUploader_IOnFileUploadedListenerImplementor.class, __md_methods);
	}


	public CEPFileUploader_IOnFileUploadedListenerImplementor ()
	{
		super ();
		// Activation is tied to this exact class, so subclasses skip it.
		if (getClass () == CEPFileUploader_IOnFileUploadedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Airdata.Cep.CEPFileUploader+IOnFileUploadedListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onFileUploaded (boolean p0)
	{
		// The boolean is passed through exactly as received.
		n_onFileUploaded (p0);
	}

	private native void n_onFileUploaded (boolean p0);

	/**
	 * References live here until they are cleared; monodroidClearReferences keeps the list object
	 * and only empties it.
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
