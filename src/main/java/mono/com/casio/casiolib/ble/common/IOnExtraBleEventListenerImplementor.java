/*
 * Bridges eight event callbacks from Java into managed code. Class initialization registers a
 * native entry for every callback with the Mono Android runtime. Constructing this exact class
 * activates a managed peer. After that, each public method hands its arguments, unchanged and in
 * order, to the matching native method. The methods share no state beyond refList, which holds
 * references on the peer's behalf.
 */
package mono.com.casio.casiolib.ble.common;

public class IOnExtraBleEventListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.common.IOnExtraBleEventListener
{
	public static final String __md_methods;
	static {
		// There are eight entries, one per public callback, and each maps a native method name and
		// its JNI signature to the managed getter that supplies the handler. For example,
		// "(Landroid/bluetooth/BluetoothDevice;Z)V" takes a device and a boolean and returns
		// nothing.
		__md_methods = 
			"n_onAppTimeZoneChanged:(Lcom/dradania/casiolib/ble/common/IOnExtraBleEventListener$ChangeTimeZoneType;Lcom/dradania/casiolib/airdata/dstinfo/CityInfo;)V:GetOnAppTimeZoneChanged_Lcom_dradania_casiolib_ble_common_IOnExtraBleEventListener_ChangeTimeZoneType_Lcom_dradania_casiolib_airdata_dstinfo_CityInfo_Handler:Com.Casio.Casiolib.Ble.Common.IOnExtraBleEventListenerInvoker, BindingLibrary.Droid\n" +
			"n_onFixedKindsOfConnection:(Landroid/bluetooth/BluetoothDevice;Ljava/util/Calendar;IZ)V:GetOnFixedKindsOfConnection_Landroid_bluetooth_BluetoothDevice_Ljava_util_Calendar_IZHandler:Com.Casio.Casiolib.Ble.Common.IOnExtraBleEventListenerInvoker, BindingLibrary.Droid\n" +
			"n_onGtsUpdated:(Z)V:GetOnGtsUpdated_ZHandler:Com.Casio.Casiolib.Ble.Common.IOnExtraBleEventListenerInvoker, BindingLibrary.Droid\n" +
			"n_onLiveCheckRequest:()V:GetOnLiveCheckRequestHandler:Com.Casio.Casiolib.Ble.Common.IOnExtraBleEventListenerInvoker, BindingLibrary.Droid\n" +
			"n_onNotificationChanged:()V:GetOnNotificationChangedHandler:Com.Casio.Casiolib.Ble.Common.IOnExtraBleEventListenerInvoker, BindingLibrary.Droid\n" +
			"n_onScheduleTimerScheduleUpdated:(Landroid/bluetooth/BluetoothDevice;Z)V:GetOnScheduleTimerScheduleUpdated_Landroid_bluetooth_BluetoothDevice_ZHandler:Com.Casio.Casiolib.Ble.Common.IOnExtraBleEventListenerInvoker, BindingLibrary.Droid\n" +
			"n_onSetLiveCheckResult:(Z)V:GetOnSetLiveCheckResult_ZHandler:Com.Casio.Casiolib.Ble.Common.IOnExtraBleEventListenerInvoker, BindingLibrary.Droid\n" +
			"n_onUpdateTimeConnectionLogHistory:(Landroid/bluetooth/BluetoothDevice;Ljava/util/List;IZ)V:GetOnUpdateTimeConnectionLogHistory_Landroid_bluetooth_BluetoothDevice_Ljava_util_List_IZHandler:Com.Casio.Casiolib.Ble.Common.IOnExtraBleEventListenerInvoker, BindingLibrary.Droid\n" +
			"";
		// Registration has to come before any n_ method is called, because a call to an unbound
		// native method throws UnsatisfiedLinkError; the static initializer guarantees this order.
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Common.IOnExtraBleEventListenerImplementor, BindingLibrary.Droid", IOnExtraBleEventListenerImplementor.class, __md_methods);
	}


	public IOnExtraBleEventListenerImplementor ()
	{
		super ();
		// The check compares the runtime class to this exact class, so a subclass skips activation
		// here.
		if (getClass () == IOnExtraBleEventListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Common.IOnExtraBleEventListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}

	public void onAppTimeZoneChanged (com.dradania.casiolib.ble.common.IOnExtraBleEventListener.ChangeTimeZoneType p0, com.dradania.casiolib.airdata.dstinfo.CityInfo p1)
	{
		n_onAppTimeZoneChanged (p0, p1);
	}

	private native void n_onAppTimeZoneChanged (com.dradania.casiolib.ble.common.IOnExtraBleEventListener.ChangeTimeZoneType p0, com.dradania.casiolib.airdata.dstinfo.CityInfo p1);


	/**
	 * The device, calendar, int and boolean are passed straight through; no argument is checked
	 * here.
	 */
	public void onFixedKindsOfConnection (android.bluetooth.BluetoothDevice p0, java.util.Calendar p1, int p2, boolean p3)
	{
		n_onFixedKindsOfConnection (p0, p1, p2, p3);
	}

	private native void n_onFixedKindsOfConnection (android.bluetooth.BluetoothDevice p0, java.util.Calendar p1, int p2, boolean p3);


	public void onGtsUpdated (boolean p0)
	{
		n_onGtsUpdated (p0);
	}

	private native void n_onGtsUpdated (boolean p0);


	/**
	 * This callback has no arguments, so it only tells the managed side that the event happened.
	 */
	public void onLiveCheckRequest ()
	{
		n_onLiveCheckRequest ();
	}

	private native void n_onLiveCheckRequest ();


	public void onNotificationChanged ()
	{
		n_onNotificationChanged ();
	}

	private native void n_onNotificationChanged ();


	public void onScheduleTimerScheduleUpdated (android.bluetooth.BluetoothDevice p0, boolean p1)
	{
		n_onScheduleTimerScheduleUpdated (p0, p1);
	}

	private native void n_onScheduleTimerScheduleUpdated (android.bluetooth.BluetoothDevice p0, boolean p1);


	public void onSetLiveCheckResult (boolean p0)
	{
		n_onSetLiveCheckResult (p0);
	}

	private native void n_onSetLiveCheckResult (boolean p0);


	/**
	 * The list arrives as a raw java.util.List, so its element type is not checked on this side.
	 */
	public void onUpdateTimeConnectionLogHistory (android.bluetooth.BluetoothDevice p0, java.util.List p1, int p2, boolean p3)
	{
		n_onUpdateTimeConnectionLogHistory (p0, p1, p2, p3);
	}

	private native void n_onUpdateTimeConnectionLogHistory (android.bluetooth.BluetoothDevice p0, java.util.List p1, int p2, boolean p3);

	private java.util.ArrayList refList;
	/**
	 * The list is created lazily, so a peer that never receives a reference never allocates one.
	 * Duplicate references are kept.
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
