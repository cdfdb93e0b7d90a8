/*
 * Forwards the S3 model progress callback to managed code: the static block registers its one
 * native method with the Mono runtime, progressChanged passes the event straight to it, and the
 * constructor activates the managed type only for exact instances.
 */
package mono.com.amazonaws.services.s3.model;

public class ProgressListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amazonaws.services.s3.model.ProgressListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_progressChanged:(Lcom/amazonaws/services/s3/model/ProgressEvent;)V:GetProgressChanged_Lcom_amazonaws_services_s3_model_ProgressEvent_Handler:Com.Amazonaws.Services.S3.Model.IProgressListenerInvoker, BindingLibrary.Droid\n" +
			"";
		// Registration runs once when the class is initialized, so the native method is bound
		// before the constructor or callback can run.
		mono.android.Runtime.register ("Com.Amazonaws.Services.S3.Model.IProgressListenerImplementor, BindingLibrary.Droid", ProgressListenerImplementor.class, __md_methods);
	}


	public ProgressListenerImplementor ()
	{
		if (getClass () == ProgressListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amazonaws.Services.S3.Model.IProgressListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void progressChanged (com.amazonaws.services.s3.model.ProgressEvent p0)
	{
		n_progressChanged (p0);
	}

	private native void n_progressChanged (com.amazonaws.services.s3.model.ProgressEvent p0);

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
