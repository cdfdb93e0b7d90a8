/*
 * Forwards transfer listener callbacks to managed code: onError, onProgressChanged and
 * onStateChanged each pass their arguments to a private native method. The static block registers
 * all three with the Mono runtime before any instance exists, and the constructor then activates
 * the managed type for exact instances. Objects passed to monodroidAddReference stay reachable
 * until monodroidClearReferences runs.
 */
package mono.com.amazonaws.mobileconnectors.s3.transferutility;

public class TransferListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onError:(ILjava/lang/Exception;)V:GetOnError_ILjava_lang_Exception_Handler:Com.Amazonaws.Mobileconnectors.S3.Transferutility.ITransferListenerInvoker, BindingLibrary.Droid\n" +
			"n_onProgressChanged:(IJJ)V:GetOnProgressChanged_IJJHandler:Com.Amazonaws.Mobileconnectors.S3.Transferutility.ITransferListenerInvoker, BindingLibrary.Droid\n" +
			"n_onStateChanged:(ILcom/amazonaws/mobileconnectors/s3/transferutility/TransferState;)V:GetOnStateChanged_ILcom_amazonaws_mobileconnectors_s3_transferutility_TransferState_Handler:Com.Amazonaws.Mobileconnectors.S3.Transferutility.ITransferListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amazonaws.Mobileconnectors.S3.Transferutility.ITransferListenerImplementor, BindingLibrary.Droid", TransferListenerImplementor.class, __md_methods);
	}


	public TransferListenerImplementor ()
	{
		if (getClass () == TransferListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amazonaws.Mobileconnectors.S3.Transferutility.ITransferListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onError (int p0, java.lang.Exception p1)
	{
		n_onError (p0, p1);
	}

	private native void n_onError (int p0, java.lang.Exception p1);


	public void onProgressChanged (int p0, long p1, long p2)
	{
		n_onProgressChanged (p0, p1, p2);
	}

	private native void n_onProgressChanged (int p0, long p1, long p2);


	public void onStateChanged (int p0, com.amazonaws.mobileconnectors.s3.transferutility.TransferState p1)
	{
		n_onStateChanged (p0, p1);
	}

	private native void n_onStateChanged (int p0, com.amazonaws.mobileconnectors.s3.transferutility.TransferState p1);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Clearing empties the list but keeps it; if nothing was ever added, the list is still null
	 * and the call does nothing.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
