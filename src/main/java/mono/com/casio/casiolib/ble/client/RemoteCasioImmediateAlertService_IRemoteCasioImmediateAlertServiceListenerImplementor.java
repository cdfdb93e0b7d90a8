/*
 * Carries the immediate-alert listener's two callbacks into managed code. onChangedAlertLevel
 * forwards an AlertLevel, and onWriteAlertLevelCcc forwards an int and a boolean, each to its own
 * native method. Both natives are registered in the static block before any instance exists. The
 * constructor activates the managed peer only for exact instances, and refList keeps objects
 * reachable for that peer until cleared.
 */
package mono.com.casio.casiolib.ble.client;

public class RemoteCasioImmediateAlertService_IRemoteCasioImmediateAlertServiceListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.client.RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The first signature names the nested enum in JNI form with a $
		// (BleConstants$AlertLevel); the second, (IZ)V, is an int then a boolean.
		__md_methods = 
			"n_onChangedAlertLevel:(Lcom/dradania/casiolib/ble/common/BleConstants$AlertLevel;)V:GetOnChangedAlertLevel_Lcom_dradania_casiolib_ble_common_BleConstants_AlertLevel_Handler:Com.Casio.Casiolib.Ble.Client.RemoteCasioImmediateAlertService/IRemoteCasioImmediateAlertServiceListenerInvoker, BindingLibrary.Droid\n" +
			"n_onWriteAlertLevelCcc:(IZ)V:GetOnWriteAlertLevelCcc_IZHandler:Com.Casio.Casiolib.Ble.Client.RemoteCasioImmediateAlertService/IRemoteCasioImmediateAlertServiceListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Client.RemoteCasioImmediateAlertService+IRemoteCasioImmediateAlertServiceListenerImplementor, BindingLibrary.Droid", RemoteCasioImmediateAlertService_IRemoteCasioImmediateAlertServiceListenerImplementor.class, __md_methods);
	}


	public RemoteCasioImmediateAlertService_IRemoteCasioImmediateAlertServiceListenerImplementor ()
	{
		super ();
		// Testing getClass() equality rather than instanceof restricts activation to instances
		// whose class is exactly this one.
		if (getClass () == RemoteCasioImmediateAlertService_IRemoteCasioImmediateAlertServiceListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Client.RemoteCasioImmediateAlertService+IRemoteCasioImmediateAlertServiceListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The AlertLevel object passes through as is, null included, since no check occurs here.
	 */
	public void onChangedAlertLevel (com.dradania.casiolib.ble.common.BleConstants.AlertLevel p0)
	{
		n_onChangedAlertLevel (p0);
	}

	private native void n_onChangedAlertLevel (com.dradania.casiolib.ble.common.BleConstants.AlertLevel p0);


	public void onWriteAlertLevelCcc (int p0, boolean p1)
	{
		n_onWriteAlertLevelCcc (p0, p1);
	}

	private native void n_onWriteAlertLevelCcc (int p0, boolean p1);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Clears entries but keeps the list object, so later adds reuse it.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
