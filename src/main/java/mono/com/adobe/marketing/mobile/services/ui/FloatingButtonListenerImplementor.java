/*
 * Java peer for the Mono Android runtime that implements the floating-button listener. Tap and pan
 * callbacks go to native methods whose managed handlers are registered in the static initializer
 * before any instance exists. The constructor activates the managed counterpart only for this
 * exact class, and refList keeps objects alive until the runtime clears them.
 */
package mono.com.adobe.marketing.mobile.services.ui;

public class FloatingButtonListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.adobe.marketing.mobile.services.ui.FloatingButtonListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// There are two entries, one per callback, each with its JNI signature ()V and the invoker
		// type that supplies its handler.
		__md_methods = 
			"n_onPanDetected:()V:GetOnPanDetectedHandler:Com.Adobe.Marketing.Mobile.Services.UI.IFloatingButtonListenerInvoker, Adobe.ACPCore.Android\n" +
			"n_onTapDetected:()V:GetOnTapDetectedHandler:Com.Adobe.Marketing.Mobile.Services.UI.IFloatingButtonListenerInvoker, Adobe.ACPCore.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Adobe.Marketing.Mobile.Services.UI.IFloatingButtonListenerImplementor, Adobe.ACPCore.Android", FloatingButtonListenerImplementor.class, __md_methods);
	}


	public FloatingButtonListenerImplementor ()
	{
		super ();
		// Only a direct instance triggers activation, so subclasses are not bound to this managed
		// type.
		if (getClass () == FloatingButtonListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Adobe.Marketing.Mobile.Services.UI.IFloatingButtonListenerImplementor, Adobe.ACPCore.Android", "", this, new java.lang.Object[] {  });
	}


	public void onPanDetected ()
	{
		n_onPanDetected ();
	}

	private native void n_onPanDetected ();


	public void onTapDetected ()
	{
		n_onTapDetected ();
	}

	private native void n_onTapDetected ();

	private java.util.ArrayList refList;
	/**
	 * The list is created on the first added reference and is kept until it is cleared.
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
