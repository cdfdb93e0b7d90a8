/*
 * Forwards a GATT client's per-device data update events to managed code by subclassing the
 * library's base class instead of implementing an interface. The static block registers five
 * native methods, and each public method passes the device, the data type and any code, progress
 * or result straight to its native counterpart. Of the two constructors, the one with no arguments
 * activates the managed peer bare. The other hands that peer the owning
 * AndroidBLEManager_AndroidBLEManagerImpl instance. refList holds objects that must stay reachable
 * while this peer lives.
 */
package drasadex;

public class AndroidBLEManager_AndroidBLEManagerImpl_AirDataUserInterface
	extends com.dradania.casiolib.ble.client.GattClientService.AirDataUserInterfaceBase
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// These entries give no owning type after the handler name, unlike the interface callbacks
		// in this package. In each signature the letters after the Type argument add the extra
		// parameters, for example IZ for the progress int and the boolean flag.
		__md_methods = 
			"n_onAirDataUpdateAsked:(Landroid/bluetooth/BluetoothDevice;Lcom/dradania/casiolib/airdata/AirData$Type;)V:GetOnAirDataUpdateAsked_Landroid_bluetooth_BluetoothDevice_Lcom_dradania_casiolib_airdata_AirData_Type_Handler\n" +
			"n_onAirDataCannotUpdated:(Landroid/bluetooth/BluetoothDevice;Lcom/dradania/casiolib/airdata/AirData$Type;I)V:GetOnAirDataCannotUpdated_Landroid_bluetooth_BluetoothDevice_Lcom_dradania_casiolib_airdata_AirData_Type_IHandler\n" +
			"n_onAirDataProgressUpdated:(Landroid/bluetooth/BluetoothDevice;Lcom/dradania/casiolib/airdata/AirData$Type;IZ)V:GetOnAirDataProgressUpdated_Landroid_bluetooth_BluetoothDevice_Lcom_dradania_casiolib_airdata_AirData_Type_IZHandler\n" +
			"n_onAirDataUpdateCompleted:(Landroid/bluetooth/BluetoothDevice;Lcom/dradania/casiolib/airdata/AirData$Type;Z)V:GetOnAirDataUpdateCompleted_Landroid_bluetooth_BluetoothDevice_Lcom_dradania_casiolib_airdata_AirData_Type_ZHandler\n" +
			"n_onAirDataUpdateCompletedAll:(Landroid/bluetooth/BluetoothDevice;)V:GetOnAirDataUpdateCompletedAll_Landroid_bluetooth_BluetoothDevice_Handler\n" +
			"";
		mono.android.Runtime.register ("CASIO_Lib.Droid.AndroidBLEManager+AndroidBLEManagerImpl+AirDataUserInterface, CASIO_Lib.Droid", AndroidBLEManager_AndroidBLEManagerImpl_AirDataUserInterface.class, __md_methods);
	}


	public AndroidBLEManager_AndroidBLEManagerImpl_AirDataUserInterface ()
	{
		super ();
		if (getClass () == AndroidBLEManager_AndroidBLEManagerImpl_AirDataUserInterface.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidBLEManager+AndroidBLEManagerImpl+AirDataUserInterface, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The impl argument goes to activation together with the managed type name of its parameter,
	 * which tells the runtime which managed constructor to run for this peer.
	 */
	public AndroidBLEManager_AndroidBLEManagerImpl_AirDataUserInterface (drasadex.AndroidBLEManager_AndroidBLEManagerImpl impl)
	{
		super ();
		if (getClass () == AndroidBLEManager_AndroidBLEManagerImpl_AirDataUserInterface.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidBLEManager+AndroidBLEManagerImpl+AirDataUserInterface, CASIO_Lib.Droid", "CASIO_Lib.Droid.AndroidBLEManager+AndroidBLEManagerImpl, CASIO_Lib.Droid", this, new java.lang.Object[] { impl });
	}


	public void onAirDataUpdateAsked (android.bluetooth.BluetoothDevice device, com.dradania.casiolib.airdata.AirData.Type type)
	{
		n_onAirDataUpdateAsked (device, type);
	}

	private native void n_onAirDataUpdateAsked (android.bluetooth.BluetoothDevice device, com.dradania.casiolib.airdata.AirData.Type type);


	/**
	 * The int code reaches managed code unchanged, and no range or value is checked on the Java
	 * side.
	 */
	public void onAirDataCannotUpdated (android.bluetooth.BluetoothDevice device, com.dradania.casiolib.airdata.AirData.Type type, int code)
	{
		n_onAirDataCannotUpdated (device, type, code);
	}

	private native void n_onAirDataCannotUpdated (android.bluetooth.BluetoothDevice device, com.dradania.casiolib.airdata.AirData.Type type, int code);


	/**
	 * Progress and flag are forwarded as received, with no bounds check here, so any range the
	 * managed handler relies on must already hold.
	 */
	public void onAirDataProgressUpdated (android.bluetooth.BluetoothDevice device, com.dradania.casiolib.airdata.AirData.Type type, int progress, boolean flag)
	{
		n_onAirDataProgressUpdated (device, type, progress, flag);
	}

	private native void n_onAirDataProgressUpdated (android.bluetooth.BluetoothDevice device, com.dradania.casiolib.airdata.AirData.Type type, int progress, boolean flag);


	public void onAirDataUpdateCompleted (android.bluetooth.BluetoothDevice device, com.dradania.casiolib.airdata.AirData.Type type, boolean result)
	{
		n_onAirDataUpdateCompleted (device, type, result);
	}

	private native void n_onAirDataUpdateCompleted (android.bluetooth.BluetoothDevice device, com.dradania.casiolib.airdata.AirData.Type type, boolean result);


	/**
	 * Takes only the device and no data type, unlike the other four events.
	 */
	public void onAirDataUpdateCompletedAll (android.bluetooth.BluetoothDevice device)
	{
		n_onAirDataUpdateCompletedAll (device);
	}

	private native void n_onAirDataUpdateCompletedAll (android.bluetooth.BluetoothDevice device);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Empties the list but keeps it allocated, so a later monodroidAddReference adds to the same
	 * list instead of creating a new one.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
