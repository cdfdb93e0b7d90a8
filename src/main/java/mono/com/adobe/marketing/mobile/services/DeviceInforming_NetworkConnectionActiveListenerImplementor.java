/*
 * Java peer for the Mono Android runtime that implements the network-connection-active listener.
 * onActive is forwarded to a native method whose managed handler is registered in the static
 * block. The constructor activates the managed counterpart only when this exact class is
 * instantiated. refList keeps strong references to objects added by the runtime until they are
 * cleared.
 */
package mono.com.adobe.marketing.mobile.services;

public class DeviceInforming_NetworkConnectionActiveListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.adobe.marketing.mobile.services.DeviceInforming.NetworkConnectionActiveListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-ended entry gives the native method name, its JNI signature, the managed
		// handler getter, and the managed invoker type with its assembly.
		__md_methods = 
			"n_onActive:()V:GetOnActiveHandler:Com.Adobe.Marketing.Mobile.Services.IDeviceInformingNetworkConnectionActiveListenerInvoker, Adobe.ACPCore.Android\n" +
			"";
		// Registering in the static initializer binds the native methods before any instance can
		// call them.
		mono.android.Runtime.register ("Com.Adobe.Marketing.Mobile.Services.IDeviceInformingNetworkConnectionActiveListenerImplementor, Adobe.ACPCore.Android", DeviceInforming_NetworkConnectionActiveListenerImplementor.class, __md_methods);
	}


	public DeviceInforming_NetworkConnectionActiveListenerImplementor ()
	{
		super ();
		// Subclasses are skipped here so that they can activate their own managed type instead of
		// this one.
		if (getClass () == DeviceInforming_NetworkConnectionActiveListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Adobe.Marketing.Mobile.Services.IDeviceInformingNetworkConnectionActiveListenerImplementor, Adobe.ACPCore.Android", "", this, new java.lang.Object[] {  });
	}


	public void onActive ()
	{
		n_onActive ();
	}

	private native void n_onActive ();

	private java.util.ArrayList refList;
	/**
	 * The list is created on first use, so an instance that never receives a reference allocates
	 * nothing.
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
