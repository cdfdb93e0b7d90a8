/*
 * Passes values from the SDK's single-argument callback into the .NET runtime. The static block
 * registers the class and its one native method with mono.android.Runtime, the constructor
 * activates the paired managed object, and call hands every value unchanged to native n_call.
 */
package dornetia;

public class AndroidAdobeAnalytics_SetPrivacyStateCallback
	implements
		mono.android.IGCUserPeer,
		com.adobe.marketing.mobile.AdobeCallback
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry holds a native method name, its JNI signature, the managed handler and the
		// type that defines it, and a newline ends each entry.
		__md_methods = 
			"n_call:(Ljava/lang/Object;)V:GetCall_Ljava_lang_Object_Handler:Com.Adobe.Marketing.Mobile.IAdobeCallbackInvoker, Adobe.ACPCore.Android\n" +
			"";
		mono.android.Runtime.register ("AdobeAnalytics.Android.AndroidAdobeAnalytics+SetPrivacyStateCallback, AdobeAnalytics.Android", AndroidAdobeAnalytics_SetPrivacyStateCallback.class, __md_methods);
	}


	public AndroidAdobeAnalytics_SetPrivacyStateCallback ()
	{
		super ();
		if (getClass () == AndroidAdobeAnalytics_SetPrivacyStateCallback.class)
			mono.android.TypeManager.Activate ("AdobeAnalytics.Android.AndroidAdobeAnalytics+SetPrivacyStateCallback, AdobeAnalytics.Android", "", this, new java.lang.Object[] {  });
	}


	public void call (java.lang.Object value)
	{
		n_call (value);
	}

	private native void n_call (java.lang.Object value);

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
