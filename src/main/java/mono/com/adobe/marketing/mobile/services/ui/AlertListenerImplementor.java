/*
 * Java peer for the Mono Android runtime that implements the alert listener. Each of the five
 * callbacks (show, dismiss, positive, negative, error) calls a matching private native method. The
 * static block registers the managed handlers for those methods with the runtime. The constructor
 * creates the managed counterpart only for this exact class, and refList holds objects the runtime
 * asks this peer to keep alive.
 */
package mono.com.adobe.marketing.mobile.services.ui;

public class AlertListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.adobe.marketing.mobile.services.ui.AlertListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The entries are in alphabetical order by callback, and each one's JNI signature must
		// match its native method. For example, onError's entry takes a UIError and returns void.
		__md_methods = 
			"n_onDismiss:()V:GetOnDismissHandler:Com.Adobe.Marketing.Mobile.Services.UI.IAlertListenerInvoker, Adobe.ACPCore.Android\n" +
			"n_onError:(Lcom/adobe/marketing/mobile/services/ui/UIError;)V:GetOnError_Lcom_adobe_marketing_mobile_services_ui_UIError_Handler:Com.Adobe.Marketing.Mobile.Services.UI.IAlertListenerInvoker, Adobe.ACPCore.Android\n" +
			"n_onNegativeResponse:()V:GetOnNegativeResponseHandler:Com.Adobe.Marketing.Mobile.Services.UI.IAlertListenerInvoker, Adobe.ACPCore.Android\n" +
			"n_onPositiveResponse:()V:GetOnPositiveResponseHandler:Com.Adobe.Marketing.Mobile.Services.UI.IAlertListenerInvoker, Adobe.ACPCore.Android\n" +
			"n_onShow:()V:GetOnShowHandler:Com.Adobe.Marketing.Mobile.Services.UI.IAlertListenerInvoker, Adobe.ACPCore.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Adobe.Marketing.Mobile.Services.UI.IAlertListenerImplementor, Adobe.ACPCore.Android", AlertListenerImplementor.class, __md_methods);
	}


	public AlertListenerImplementor ()
	{
		super ();
		// A subclass is left to activate its own managed type, so this call runs only when the
		// runtime class is exactly this one.
		if (getClass () == AlertListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Adobe.Marketing.Mobile.Services.UI.IAlertListenerImplementor, Adobe.ACPCore.Android", "", this, new java.lang.Object[] {  });
	}


	public void onDismiss ()
	{
		n_onDismiss ();
	}

	private native void n_onDismiss ();


	public void onError (com.adobe.marketing.mobile.services.ui.UIError error)
	{
		// The UIError is passed to the managed handler unchanged, so a null error reaches it as
		// null.
		n_onError (error);
	}

	private native void n_onError (com.adobe.marketing.mobile.services.ui.UIError error);


	public void onNegativeResponse ()
	{
		n_onNegativeResponse ();
	}

	private native void n_onNegativeResponse ();


	public void onPositiveResponse ()
	{
		n_onPositiveResponse ();
	}

	private native void n_onPositiveResponse ();


	public void onShow ()
	{
		n_onShow ();
	}

	private native void n_onShow ();

	private java.util.ArrayList refList;
	/**
	 * The list is created lazily on the first add and grows with each call, because nothing
	 * removes an entry except monodroidClearReferences.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing empties the list but keeps it, so later adds reuse the same list.
		if (refList != null)
			refList.clear ();
	}
}
