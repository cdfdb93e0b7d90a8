/*
 * Forwards the alert-notification listener's single callback into managed code.
 * onWriteAlertNotificationControlPointCcc hands its int and boolean to a native method registered
 * in the static block. The constructor activates the managed peer for exact instances, and refList
 * keeps objects reachable for that peer until monodroidClearReferences clears it.
 */
package mono.com.casio.casiolib.ble.client;

public class RemoteCasioAlertNotificationService_IRemoteCasioAlertNotificationServiceListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.client.RemoteCasioAlertNotificationService.IRemoteCasioAlertNotificationServiceListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// (IZ)V is an int followed by a boolean, matching the parameter order of
		// onWriteAlertNotificationControlPointCcc.
		__md_methods = 
			"n_onWriteAlertNotificationControlPointCcc:(IZ)V:GetOnWriteAlertNotificationControlPointCcc_IZHandler:Com.Casio.Casiolib.Ble.Client.RemoteCasioAlertNotificationService/IRemoteCasioAlertNotificationServiceListenerInvoker, BindingLibrary.Droid\n" +
			"";
		// Runs once when the class is initialised, before any constructor, so the native method is
		// bound before the first instance can receive a callback.
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Client.RemoteCasioAlertNotificationService+IRemoteCasioAlertNotificationServiceListenerImplementor, BindingLibrary.Droid", RemoteCasioAlertNotificationService_IRemoteCasioAlertNotificationServiceListenerImplementor.class, __md_methods);
	}


	public RemoteCasioAlertNotificationService_IRemoteCasioAlertNotificationServiceListenerImplementor ()
	{
		super ();
		if (getClass () == RemoteCasioAlertNotificationService_IRemoteCasioAlertNotificationServiceListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Client.RemoteCasioAlertNotificationService+IRemoteCasioAlertNotificationServiceListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Both arguments reach the native method in the order they arrive; nothing is stored on the
	 * Java side.
	 */
	public void onWriteAlertNotificationControlPointCcc (int p0, boolean p1)
	{
		n_onWriteAlertNotificationControlPointCcc (p0, p1);
	}

	private native void n_onWriteAlertNotificationControlPointCcc (int p0, boolean p1);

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
