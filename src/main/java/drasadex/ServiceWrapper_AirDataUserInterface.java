/*
 * Bridges the air-data callbacks of the GATT client service base class into a managed .NET peer
 * through the Mono runtime. When the class loads, its native methods are registered against a
 * managed type. Each public override then passes its arguments unchanged to a matching private
 * native method, and the runtime routes that call to the handler named in the descriptor.
 * Constructors ask the TypeManager for a managed peer only when this exact class is instantiated.
 * A lazily created list holds Java objects for the managed side until the runtime clears it.
 */
package drasadex;

public class ServiceWrapper_AirDataUserInterface
	extends com.dradania.casiolib.ble.client.GattClientService.AirDataUserInterfaceBase
	implements
		mono.android.IGCUserPeer
{
	/**
	 * Newline-terminated descriptors, one per native method, each made of the method name, its JNI
	 * signature and a connector name, separated by colons; every entry must match the name and
	 * parameters of a native method declared below.
	 */
	public static final String __md_methods;
	// Registers the native callback methods with the Mono runtime.
	static {
		__md_methods = 
			"n_onAirDataUpdateAsked:(Landroid/bluetooth/BluetoothDevice;Lcom/dradania/casiolib/airdata/AirData$Type;)V:GetOnAirDataUpdateAsked_Landroid_bluetooth_BluetoothDevice_Lcom_dradania_casiolib_airdata_AirData_Type_Handler\n" +
			"n_onAirDataCannotUpdated:(Landroid/bluetooth/BluetoothDevice;Lcom/dradania/casiolib/airdata/AirData$Type;I)V:GetOnAirDataCannotUpdated_Landroid_bluetooth_BluetoothDevice_Lcom_dradania_casiolib_airdata_AirData_Type_IHandler\n" +
			"n_onAirDataProgressUpdated:(Landroid/bluetooth/BluetoothDevice;Lcom/dradania/casiolib/airdata/AirData$Type;IZ)V:GetOnAirDataProgressUpdated_Landroid_bluetooth_BluetoothDevice_Lcom_dradania_casiolib_airdata_AirData_Type_IZHandler\n" +
			"n_onAirDataUpdateCompleted:(Landroid/bluetooth/BluetoothDevice;Lcom/dradania/casiolib/airdata/AirData$Type;Z)V:GetOnAirDataUpdateCompleted_Landroid_bluetooth_BluetoothDevice_Lcom_dradania_casiolib_airdata_AirData_Type_ZHandler\n" +
			"n_onAirDataUpdateCompletedAll:(Landroid/bluetooth/BluetoothDevice;)V:GetOnAirDataUpdateCompletedAll_Landroid_bluetooth_BluetoothDevice_Handler\n";
		// This runs once during static initialization, so every native method is bound before any
		// instance can call one; the assembly-qualified name pairs this Java class with its
		// managed counterpart.
		mono.android.Runtime.register ("CASIO_Lib.Droid.ServiceWrapper+AirDataUserInterface, CASIO_Lib.Droid", ServiceWrapper_AirDataUserInterface.class, __md_methods);
	}
	
	
	public ServiceWrapper_AirDataUserInterface ()
	{
		super ();
		// Activation runs only for an instance of exactly this class, and a subclass instance
		// skips it here; the empty signature string matches the empty argument array.
		if (getClass () == ServiceWrapper_AirDataUserInterface.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.ServiceWrapper+AirDataUserInterface, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
	}
	
	public ServiceWrapper_AirDataUserInterface (drasadex.ServiceWrapper p0)
	{
		super ();
		// Same exact-class check, but the ServiceWrapper argument and its managed type name are
		// passed so that the managed constructor taking that argument is chosen.
		if (getClass () == ServiceWrapper_AirDataUserInterface.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.ServiceWrapper+AirDataUserInterface, CASIO_Lib.Droid", "CASIO_Lib.Droid.ServiceWrapper, CASIO_Lib.Droid", this, new java.lang.Object[] { p0 });
	}
	
	
	@Override
	public void onAirDataUpdateAsked (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.airdata.AirData.Type p1)
	{
		// Each override in this class only forwards to its native method and never calls the base
		// implementation, so any base-class behavior for these callbacks does not run.
		n_onAirDataUpdateAsked (p0, p1);
	}
	
	private native void n_onAirDataUpdateAsked (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.airdata.AirData.Type p1);
	
	
	@Override
	public void onAirDataCannotUpdated (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.airdata.AirData.Type p1, int p2)
	{
		n_onAirDataCannotUpdated (p0, p1, p2);
	}
	
	private native void n_onAirDataCannotUpdated (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.airdata.AirData.Type p1, int p2);
	
	
	@Override
	public void onAirDataProgressUpdated (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.airdata.AirData.Type p1, int p2, boolean p3)
	{
		n_onAirDataProgressUpdated (p0, p1, p2, p3);
	}
	
	private native void n_onAirDataProgressUpdated (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.airdata.AirData.Type p1, int p2, boolean p3);
	
	
	@Override
	public void onAirDataUpdateCompleted (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.airdata.AirData.Type p1, boolean p2)
	{
		n_onAirDataUpdateCompleted (p0, p1, p2);
	}
	
	private native void n_onAirDataUpdateCompleted (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.airdata.AirData.Type p1, boolean p2);
	
	
	@Override
	public void onAirDataUpdateCompletedAll (android.bluetooth.BluetoothDevice p0)
	{
		n_onAirDataUpdateCompletedAll (p0);
	}
	
	private native void n_onAirDataUpdateCompletedAll (android.bluetooth.BluetoothDevice p0);
	
	/**
	 * Created on first use; the objects it holds stay strongly reachable from this instance until
	 * the runtime clears them.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// Duplicates are not filtered, so an object added twice is held twice until the next
		// clear.
		refList.add (obj);
	}
	
	@Override
	public void monodroidClearReferences ()
	{
		// The list is emptied but kept allocated; if no reference was ever added, this does
		// nothing.
		if (refList != null)
			refList.clear ();
	}
}
