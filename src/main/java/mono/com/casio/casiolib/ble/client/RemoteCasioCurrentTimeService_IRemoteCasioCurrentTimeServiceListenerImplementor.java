/*
 * Bridges the current-time service listener to managed code. onWriteCurrentTime (an int and a
 * boolean) and onWriteLocalTimeInformation (an int) each forward to their own native method. Both
 * natives are listed in __md_methods and bound together by one Runtime.register call. The
 * constructor activates the managed peer only for direct instances, and refList keeps referenced
 * objects alive until cleared.
 */
package mono.com.casio.casiolib.ble.client;

public class RemoteCasioCurrentTimeService_IRemoteCasioCurrentTimeServiceListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.client.RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Two entries, one per native method, each ending in a newline: (IZ)V takes an int and a
		// boolean, and (I)V takes a single int.
		__md_methods = 
			"n_onWriteCurrentTime:(IZ)V:GetOnWriteCurrentTime_IZHandler:Com.Casio.Casiolib.Ble.Client.RemoteCasioCurrentTimeService/IRemoteCasioCurrentTimeServiceListenerInvoker, BindingLibrary.Droid\n" +
			"n_onWriteLocalTimeInformation:(I)V:GetOnWriteLocalTimeInformation_IHandler:Com.Casio.Casiolib.Ble.Client.RemoteCasioCurrentTimeService/IRemoteCasioCurrentTimeServiceListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Client.RemoteCasioCurrentTimeService+IRemoteCasioCurrentTimeServiceListenerImplementor, BindingLibrary.Droid", RemoteCasioCurrentTimeService_IRemoteCasioCurrentTimeServiceListenerImplementor.class, __md_methods);
	}


	public RemoteCasioCurrentTimeService_IRemoteCasioCurrentTimeServiceListenerImplementor ()
	{
		super ();
		if (getClass () == RemoteCasioCurrentTimeService_IRemoteCasioCurrentTimeServiceListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Client.RemoteCasioCurrentTimeService+IRemoteCasioCurrentTimeServiceListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onWriteCurrentTime (int p0, boolean p1)
	{
		n_onWriteCurrentTime (p0, p1);
	}

	private native void n_onWriteCurrentTime (int p0, boolean p1);


	/**
	 * Shares no state with onWriteCurrentTime; each call goes straight to its own native method.
	 */
	public void onWriteLocalTimeInformation (int p0)
	{
		n_onWriteLocalTimeInformation (p0);
	}

	private native void n_onWriteLocalTimeInformation (int p0);

	private java.util.ArrayList refList;
	/**
	 * Creates the list on first use; each call appends, so the same object added twice is held
	 * twice.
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
