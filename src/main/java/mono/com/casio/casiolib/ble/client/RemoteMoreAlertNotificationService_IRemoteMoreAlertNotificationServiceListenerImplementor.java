/*
 * Forwards one int callback from the implemented listener to a private native method. The static
 * initializer registers the class and its method table with the mono.android runtime before any
 * instance exists, so the native method is registered by the time a callback runs. The reference
 * methods keep objects reachable for that runtime.
 */
package mono.com.casio.casiolib.ble.client;

public class RemoteMoreAlertNotificationService_IRemoteMoreAlertNotificationServiceListenerImplementor
	extends Object
	implements
		com.dradania.casiolib.ble.client.RemoteMoreAlertNotificationService.IRemoteMoreAlertNotificationServiceListener,
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// Names n_onWriteMoreAlertForLong with (I)V, one int argument and a void return, matching
		// its declaration below.
		__md_methods = 
			"n_onWriteMoreAlertForLong:(I)V:GetOnWriteMoreAlertForLong_IHandler:Com.Casio.Casiolib.Ble.Client.RemoteMoreAlertNotificationService/IRemoteMoreAlertNotificationServiceListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Client.RemoteMoreAlertNotificationService+IRemoteMoreAlertNotificationServiceListenerImplementor, BindingLibrary.Droid", RemoteMoreAlertNotificationService_IRemoteMoreAlertNotificationServiceListenerImplementor.class, __md_methods);
	}
	
	public RemoteMoreAlertNotificationService_IRemoteMoreAlertNotificationServiceListenerImplementor ()
	{
		super ();
		// Activation is limited to exact instances of this class and passes no constructor
		// arguments.
		if (getClass () == RemoteMoreAlertNotificationService_IRemoteMoreAlertNotificationServiceListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Client.RemoteMoreAlertNotificationService+IRemoteMoreAlertNotificationServiceListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}
	

	public void onWriteMoreAlertForLong (int p0)
	{
		// There is no range check, so any int value reaches the native side.
		n_onWriteMoreAlertForLong (p0);
	}

	private native void n_onWriteMoreAlertForLong (int p0);
	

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
