/*
 * Passes MailServer state changes to managed code: onStateChanged hands its State argument
 * straight to a native method. The static block registers that native method at class
 * initialisation. The constructor activates a managed peer for direct instances. refList keeps
 * objects reachable on behalf of that peer until cleared.
 */
package mono.com.casio.casiolib.email;

public class MailServer_IOnStateChangedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.email.MailServer.IOnStateChangedListener
{
	public static final String __md_methods;
	// Registers the native method bindings with the Mono runtime
	static {
		// Java names the nested State type with "$", while the managed names in the same strings
		// use "/" for the invoker and "+" for the registered type.
		__md_methods = 
			"n_onStateChanged:(Lcom/dradania/casiolib/email/MailServer$State;)V:GetOnStateChanged_Lcom_dradania_casiolib_email_MailServer_State_Handler:Com.Casio.Casiolib.Email.MailServer/IOnStateChangedListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Email.MailServer+IOnStateChangedListenerImplementor, BindingLibrary.Droid", MailServer_IOnStateChangedListenerImplementor.class, __md_methods);
	}


	public MailServer_IOnStateChangedListenerImplementor ()
	{
		// The empty signature string and empty argument array select the managed no-argument
		// constructor.
		if (getClass () == MailServer_IOnStateChangedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Email.MailServer+IOnStateChangedListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onStateChanged (com.dradania.casiolib.email.MailServer.State p0)
	{
		n_onStateChanged (p0);
	}

	private native void n_onStateChanged (com.dradania.casiolib.email.MailServer.State p0);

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
