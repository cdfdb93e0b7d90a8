/*
 * Carries the mail-check completion callback, a NewMailInfo plus a ResultCode, into managed code
 * through a native method. Class initialisation registers the method table. The no-argument
 * constructor activates the matching managed object. The managed side can park Java objects in
 * refList to keep them reachable, then release them with monodroidClearReferences.
 */
package mono.com.casio.casiolib.email;

public class IOnFinishedMailCheckListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.email.IOnFinishedMailCheckListener
{
	public static final String __md_methods;
	// Registers the native method bindings with the Mono runtime
	static {
		// Object parameters appear in the signature as "L<path>;", one after another, here
		// NewMailInfo then ResultCode.
		__md_methods = 
			"n_onFinishedMailCheck:(Lcom/dradania/casiolib/email/NewMailInfo;Lcom/dradania/casiolib/email/ResultCode;)V:GetOnFinishedMailCheck_Lcom_dradania_casiolib_email_NewMailInfo_Lcom_dradania_casiolib_email_ResultCode_Handler:Com.Casio.Casiolib.Email.IOnFinishedMailCheckListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Email.IOnFinishedMailCheckListenerImplementor, BindingLibrary.Droid", IOnFinishedMailCheckListenerImplementor.class, __md_methods);
	}


	public IOnFinishedMailCheckListenerImplementor ()
	{
		if (getClass () == IOnFinishedMailCheckListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Email.IOnFinishedMailCheckListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * There is no null check here, so a null p0 or p1 reaches the native method as is.
	 */
	public void onFinishedMailCheck (com.dradania.casiolib.email.NewMailInfo p0, com.dradania.casiolib.email.ResultCode p1)
	{
		n_onFinishedMailCheck (p0, p1);
	}

	private native void n_onFinishedMailCheck (com.dradania.casiolib.email.NewMailInfo p0, com.dradania.casiolib.email.ResultCode p1);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on first use, and adding the same object twice stores it twice.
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
