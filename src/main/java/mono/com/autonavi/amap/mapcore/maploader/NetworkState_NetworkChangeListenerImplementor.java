/*
 * Passes the map library's network-change callback on to managed .NET code. Loading the class
 * registers its native method with the Mono runtime. Construction pairs the Java object with a
 * managed peer. Each networkStateChanged call then goes to that peer unchanged.
 */
package mono.com.autonavi.amap.mapcore.maploader;

import com.autonavi.amap.mapcore.maploader.NetworkState;

import mono.android.IGCUserPeer;

public class NetworkState_NetworkChangeListenerImplementor
	implements
		IGCUserPeer,
		NetworkState.NetworkChangeListener
{
	/**
	 * Each line gives a native method name, its JNI signature, a handler getter and the invoker
	 * type with its assembly. register reads these lines to bind n_networkStateChanged.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_networkStateChanged:(Landroid/content/Context;)V:GetNetworkStateChanged_Landroid_content_Context_Handler:Com.Autonavi.Amap.Mapcore.Maploader.NetworkState/INetworkChangeListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Autonavi.Amap.Mapcore.Maploader.NetworkState+INetworkChangeListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", NetworkState_NetworkChangeListenerImplementor.class, __md_methods);
	}


	public NetworkState_NetworkChangeListenerImplementor ()
	{
		super ();
		// The exact-class check keeps a subclass instance from being activated under this type
		// name.
		if (getClass () == NetworkState_NetworkChangeListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Autonavi.Amap.Mapcore.Maploader.NetworkState+INetworkChangeListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void networkStateChanged (android.content.Context p0)
	{
		n_networkStateChanged (p0);
	}

	private native void n_networkStateChanged (android.content.Context p0);

	/**
	 * The list is created on the first add and keeps each added object reachable from this
	 * instance until it is cleared.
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
