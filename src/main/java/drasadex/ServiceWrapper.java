/*
 * Receives Bluetooth connection, location-settings, extra BLE event and GATT service lifecycle
 * callbacks, and hands each one to a managed handler. Every public callback calls a matching
 * private native method with the same arguments in the same order, and returns nothing. The static
 * block registers the class and its method table when the class loads, so the native methods are
 * bound before any callback can arrive. The constructor then activates the managed peer, and
 * refList keeps objects reachable on the Java side for that peer.
 */
package drasadex;

public class ServiceWrapper
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.ble.common.IOnConnectionStateChangeListener,
		com.dradania.casiolib.location.LocationSettings.IOnStateChangeListener,
		com.dradania.casiolib.ble.common.IOnExtraBleEventListener,
		com.dradania.casiolib.ble.client.GattClientService.IServiceLifecycleCallbacks
{
/** @hide */
	public static final String __md_methods;
	static {
		// The table has thirteen entries, grouped by the interface invoker they name: three for
		// connection state, one for location settings, eight for extra BLE events and one for
		// service lifecycle. For example,
		// (Landroid/bluetooth/BluetoothDevice;Ljava/util/Calendar;IZ)V reads as a device, a
		// Calendar, an int and a boolean in, with nothing out. A new callback needs both a native
		// method and a matching entry here; otherwise its native method has no binding.
		__md_methods = 
			"n_onBluetoothStateChange:(I)V:GetOnBluetoothStateChange_IHandler:Com.Casio.Casiolib.Ble.Common.IOnConnectionStateChangeListenerInvoker, BindingLibrary.Droid\n" +
			"n_onChangedAdvertiseState:(Lcom/dradania/casiolib/application/WatchInfo;)V:GetOnChangedAdvertiseState_Lcom_dradania_casiolib_application_WatchInfo_Handler:Com.Casio.Casiolib.Ble.Common.IOnConnectionStateChangeListenerInvoker, BindingLibrary.Droid\n" +
			"n_onConnectionStateChange:(Lcom/dradania/casiolib/ble/common/IOnConnectionStateChangeListener$ConnectionStateChangeArgs;)V:GetOnConnectionStateChange_Lcom_dradania_casiolib_ble_common_IOnConnectionStateChangeListener_ConnectionStateChangeArgs_Handler:Com.Casio.Casiolib.Ble.Common.IOnConnectionStateChangeListenerInvoker, BindingLibrary.Droid\n" +
			"n_onSettingsStateChange:(Z)V:GetOnSettingsStateChange_ZHandler:Com.Casio.Casiolib.Location.LocationSettings/IOnStateChangeListenerInvoker, BindingLibrary.Droid\n" +
			"n_onAppTimeZoneChanged:(Lcom/dradania/casiolib/ble/common/IOnExtraBleEventListener$ChangeTimeZoneType;Lcom/dradania/casiolib/airdata/dstinfo/CityInfo;)V:GetOnAppTimeZoneChanged_Lcom_dradania_casiolib_ble_common_IOnExtraBleEventListener_ChangeTimeZoneType_Lcom_dradania_casiolib_airdata_dstinfo_CityInfo_Handler:Com.Casio.Casiolib.Ble.Common.IOnExtraBleEventListenerInvoker, BindingLibrary.Droid\n" +
			"n_onFixedKindsOfConnection:(Landroid/bluetooth/BluetoothDevice;Ljava/util/Calendar;IZ)V:GetOnFixedKindsOfConnection_Landroid_bluetooth_BluetoothDevice_Ljava_util_Calendar_IZHandler:Com.Casio.Casiolib.Ble.Common.IOnExtraBleEventListenerInvoker, BindingLibrary.Droid\n" +
			"n_onGtsUpdated:(Z)V:GetOnGtsUpdated_ZHandler:Com.Casio.Casiolib.Ble.Common.IOnExtraBleEventListenerInvoker, BindingLibrary.Droid\n" +
			"n_onLiveCheckRequest:()V:GetOnLiveCheckRequestHandler:Com.Casio.Casiolib.Ble.Common.IOnExtraBleEventListenerInvoker, BindingLibrary.Droid\n" +
			"n_onNotificationChanged:()V:GetOnNotificationChangedHandler:Com.Casio.Casiolib.Ble.Common.IOnExtraBleEventListenerInvoker, BindingLibrary.Droid\n" +
			"n_onScheduleTimerScheduleUpdated:(Landroid/bluetooth/BluetoothDevice;Z)V:GetOnScheduleTimerScheduleUpdated_Landroid_bluetooth_BluetoothDevice_ZHandler:Com.Casio.Casiolib.Ble.Common.IOnExtraBleEventListenerInvoker, BindingLibrary.Droid\n" +
			"n_onSetLiveCheckResult:(Z)V:GetOnSetLiveCheckResult_ZHandler:Com.Casio.Casiolib.Ble.Common.IOnExtraBleEventListenerInvoker, BindingLibrary.Droid\n" +
			"n_onUpdateTimeConnectionLogHistory:(Landroid/bluetooth/BluetoothDevice;Ljava/util/List;IZ)V:GetOnUpdateTimeConnectionLogHistory_Landroid_bluetooth_BluetoothDevice_Ljava_util_List_IZHandler:Com.Casio.Casiolib.Ble.Common.IOnExtraBleEventListenerInvoker, BindingLibrary.Droid\n" +
			"n_onServiceDestroy:(Landroid/app/Service;)V:GetOnServiceDestroy_Landroid_app_Service_Handler:Com.Casio.Casiolib.Ble.Client.GattClientService/IServiceLifecycleCallbacksInvoker, BindingLibrary.Droid\n" +
			"";
		// The managed type name passed here must match the one used in the constructor's
		// activation call.
		mono.android.Runtime.register ("CASIO_Lib.Droid.ServiceWrapper, CASIO_Lib.Droid", ServiceWrapper.class, __md_methods);
	}


	public ServiceWrapper ()
	{
		super ();
		// A subclass instance skips activation here, so a peer of this managed type is created
		// only for a plain ServiceWrapper.
		if (getClass () == ServiceWrapper.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.ServiceWrapper, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The int is forwarded unchecked, so the managed handler decides what each state value means.
	 */
	public void onBluetoothStateChange (int p0)
	{
		n_onBluetoothStateChange (p0);
	}

	private native void n_onBluetoothStateChange (int p0);


	public void onChangedAdvertiseState (com.dradania.casiolib.application.WatchInfo p0)
	{
		n_onChangedAdvertiseState (p0);
	}

	private native void n_onChangedAdvertiseState (com.dradania.casiolib.application.WatchInfo p0);


	/**
	 * The library's argument object is passed whole, with no fields unpacked on the Java side.
	 */
	public void onConnectionStateChange (com.dradania.casiolib.ble.common.IOnConnectionStateChangeListener.ConnectionStateChangeArgs p0)
	{
		n_onConnectionStateChange (p0);
	}

	private native void n_onConnectionStateChange (com.dradania.casiolib.ble.common.IOnConnectionStateChangeListener.ConnectionStateChangeArgs p0);


	public void onSettingsStateChange (boolean p0)
	{
		n_onSettingsStateChange (p0);
	}

	private native void n_onSettingsStateChange (boolean p0);


	/**
	 * The time zone change type and the city are forwarded as a pair, in the order the JNI
	 * signature lists them.
	 */
	public void onAppTimeZoneChanged (com.dradania.casiolib.ble.common.IOnExtraBleEventListener.ChangeTimeZoneType p0, com.dradania.casiolib.airdata.dstinfo.CityInfo p1)
	{
		n_onAppTimeZoneChanged (p0, p1);
	}

	private native void n_onAppTimeZoneChanged (com.dradania.casiolib.ble.common.IOnExtraBleEventListener.ChangeTimeZoneType p0, com.dradania.casiolib.airdata.dstinfo.CityInfo p1);


	/**
	 * The JNI signature expects four arguments, matching this parameter order: device, Calendar,
	 * int, then boolean.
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
	 * This callback and onNotificationChanged carry no data, so their entries use the ()V
	 * signature.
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


	/**
	 * Forwards the device together with the boolean flag, which
	 * (Landroid/bluetooth/BluetoothDevice;Z)V declares as the second argument.
	 */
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
	 * The List is a raw type, so its element type is not checked on the Java side before it
	 * reaches the managed handler.
	 */
	public void onUpdateTimeConnectionLogHistory (android.bluetooth.BluetoothDevice p0, java.util.List p1, int p2, boolean p3)
	{
		n_onUpdateTimeConnectionLogHistory (p0, p1, p2, p3);
	}

	private native void n_onUpdateTimeConnectionLogHistory (android.bluetooth.BluetoothDevice p0, java.util.List p1, int p2, boolean p3);


	/**
	 * Of the four interfaces, this is the only lifecycle callback. It forwards the Service object
	 * as it arrives.
	 */
	public void onServiceDestroy (android.app.Service p0)
	{
		n_onServiceDestroy (p0);
	}

	private native void n_onServiceDestroy (android.app.Service p0);

	/**
	 * Keeps the added objects strongly referenced from this Java object until
	 * monodroidClearReferences is called. The list is created lazily on the first add.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Does nothing when no reference was ever added; otherwise it empties the list and leaves it
	 * allocated for later adds.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
