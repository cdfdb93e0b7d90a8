/*
 * Forwards the phone-alert-status listener's two callbacks into managed code.
 * onChangedRingerControlPoint passes a byte, and onWriteRingerControlPointCcc passes an int and a
 * boolean, each to a native method. The static block registers both natives with the runtime.
 * Construction activates the managed peer for direct instances, and refList holds objects alive
 * for the peer until cleared.
 */
package mono.com.casio.casiolib.ble.client;

public class RemoteCasioPhoneAlertStatusService_IRemoteCasioPhoneAlertStatusServiceListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.client.RemoteCasioPhoneAlertStatusService.IRemoteCasioPhoneAlertStatusServiceListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// (B)V carries a single byte; Java bytes are signed, so values span -128 to 127, and (IZ)V
		// is an int then a boolean.
		__md_methods = 
			"n_onChangedRingerControlPoint:(B)V:GetOnChangedRingerControlPoint_BHandler:Com.Casio.Casiolib.Ble.Client.RemoteCasioPhoneAlertStatusService/IRemoteCasioPhoneAlertStatusServiceListenerInvoker, BindingLibrary.Droid\n" +
			"n_onWriteRingerControlPointCcc:(IZ)V:GetOnWriteRingerControlPointCcc_IZHandler:Com.Casio.Casiolib.Ble.Client.RemoteCasioPhoneAlertStatusService/IRemoteCasioPhoneAlertStatusServiceListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Client.RemoteCasioPhoneAlertStatusService+IRemoteCasioPhoneAlertStatusServiceListenerImplementor, BindingLibrary.Droid", RemoteCasioPhoneAlertStatusService_IRemoteCasioPhoneAlertStatusServiceListenerImplementor.class, __md_methods);
	}


	public RemoteCasioPhoneAlertStatusService_IRemoteCasioPhoneAlertStatusServiceListenerImplementor ()
	{
		super ();
		if (getClass () == RemoteCasioPhoneAlertStatusService_IRemoteCasioPhoneAlertStatusServiceListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Client.RemoteCasioPhoneAlertStatusService+IRemoteCasioPhoneAlertStatusServiceListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The byte is forwarded without widening or masking, so a raw 0xFF arrives at the native
	 * method as -1.
	 */
	public void onChangedRingerControlPoint (byte p0)
	{
		n_onChangedRingerControlPoint (p0);
	}

	private native void n_onChangedRingerControlPoint (byte p0);


	public void onWriteRingerControlPointCcc (int p0, boolean p1)
	{
		n_onWriteRingerControlPointCcc (p0, p1);
	}

	private native void n_onWriteRingerControlPointCcc (int p0, boolean p1);

	private java.util.ArrayList refList;
	/**
	 * References build up across calls until monodroidClearReferences runs; this method never
	 * removes any.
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
