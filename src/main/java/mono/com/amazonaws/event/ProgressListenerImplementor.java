/*
 * Forwards the progress event callback to managed code: the static block registers the single
 * native method with the Mono runtime under its managed type name, and progressChanged passes the
 * event straight through to it.
 */
package mono.com.amazonaws.event;

public class ProgressListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amazonaws.event.ProgressListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_progressChanged:(Lcom/amazonaws/event/ProgressEvent;)V:GetProgressChanged_Lcom_amazonaws_event_ProgressEvent_Handler:Com.Amazonaws.Event.IProgressListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amazonaws.Event.IProgressListenerImplementor, BindingLibrary.Droid", ProgressListenerImplementor.class, __md_methods);
	}


	/**
	 * Activation passes an empty constructor signature and no arguments, matching this no-argument
	 * constructor; subclass instances skip it.
	 */
	public ProgressListenerImplementor ()
	{
		if (getClass () == ProgressListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amazonaws.Event.IProgressListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void progressChanged (com.amazonaws.event.ProgressEvent p0)
	{
		n_progressChanged (p0);
	}

	private native void n_progressChanged (com.amazonaws.event.ProgressEvent p0);

	private java.util.ArrayList refList;
	/**
	 * Holding obj in a field list keeps it reachable for as long as this peer is.
	 */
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
