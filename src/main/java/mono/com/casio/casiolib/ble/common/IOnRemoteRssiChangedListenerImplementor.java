/*
 * Carries an int-array callback from Java into managed code. Registration happens at class
 * initialization, managed-peer activation in the constructor, and forwarding in
 * onChangedRemoteRssi.
 */
package mono.com.casio.casiolib.ble.common;

public class IOnRemoteRssiChangedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.common.IOnRemoteRssiChangedListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onChangedRemoteRssi:([I)V:GetOnChangedRemoteRssi_arrayIHandler:Com.Casio.Casiolib.Ble.Common.IOnRemoteRssiChangedListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Common.IOnRemoteRssiChangedListenerImplementor, BindingLibrary.Droid", IOnRemoteRssiChangedListenerImplementor.class, __md_methods);
	}


	public IOnRemoteRssiChangedListenerImplementor ()
	{
		super ();
		if (getClass () == IOnRemoteRssiChangedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Common.IOnRemoteRssiChangedListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}

	/**
	 * This method makes no copy of the array and checks neither its length nor null before
	 * forwarding it.
	 */
	public void onChangedRemoteRssi (int[] p0)
	{
		n_onChangedRemoteRssi (p0);
	}

	private native void n_onChangedRemoteRssi (int[] p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing drops the held references but keeps the list for reuse.
		if (refList != null)
			refList.clear ();
	}
}
