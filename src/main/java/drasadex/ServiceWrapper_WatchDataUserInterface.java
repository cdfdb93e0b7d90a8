/*
 * Bridges the watch-data and run-mode location callbacks of the GATT client service base class
 * into a managed .NET peer through the Mono runtime. Loading the class registers twelve native
 * methods with the managed type. Each public override passes its arguments unchanged to its
 * private native twin, and the runtime routes that call to the handler named in the descriptor.
 * Constructors create the managed peer only for this exact class, either with no arguments or with
 * a ServiceWrapper. A lazily created list holds Java references for the managed side until the
 * runtime asks for them to be cleared.
 */
package drasadex;

public class ServiceWrapper_WatchDataUserInterface
	extends com.dradania.casiolib.ble.client.GattClientService.WatchDataUserInterfaceBase
	implements
		mono.android.IGCUserPeer
{
	/**
	 * Holds one newline-terminated entry per native method: name, JNI signature and connector
	 * name, separated by colons. The connector name repeats the parameter codes, writing [B as
	 * arrayB, so changing a native method's parameters means changing its entry as well.
	 */
	public static final String __md_methods;
	// Registers the native callback methods with the Mono runtime.
	static {
		__md_methods = 
			"n_onWatchDataTransmitStarted:(Landroid/bluetooth/BluetoothDevice;Lcom/dradania/casiolib/application/WatchDataManager$WatchDataType;)V:GetOnWatchDataTransmitStarted_Landroid_bluetooth_BluetoothDevice_Lcom_dradania_casiolib_application_WatchDataManager_WatchDataType_Handler\n" +
			"n_onWatchDataTransmitAsked:(Landroid/bluetooth/BluetoothDevice;Lcom/dradania/casiolib/application/WatchDataManager$WatchDataType;)V:GetOnWatchDataTransmitAsked_Landroid_bluetooth_BluetoothDevice_Lcom_dradania_casiolib_application_WatchDataManager_WatchDataType_Handler\n" +
			"n_onWatchDataTransmitProgressUpdated:(Landroid/bluetooth/BluetoothDevice;Lcom/dradania/casiolib/application/WatchDataManager$WatchDataType;IZ)V:GetOnWatchDataTransmitProgressUpdated_Landroid_bluetooth_BluetoothDevice_Lcom_dradania_casiolib_application_WatchDataManager_WatchDataType_IZHandler\n" +
			"n_onWatchDataTransmitCompleted:(Landroid/bluetooth/BluetoothDevice;Lcom/dradania/casiolib/application/WatchDataManager$WatchDataType;ZZI[B)V:GetOnWatchDataTransmitCompleted_Landroid_bluetooth_BluetoothDevice_Lcom_dradania_casiolib_application_WatchDataManager_WatchDataType_ZZIarrayBHandler\n" +
			"n_onWatchDataDeleteCompleted:(Landroid/bluetooth/BluetoothDevice;Lcom/dradania/casiolib/application/WatchDataManager$WatchDataType;ZI)V:GetOnWatchDataDeleteCompleted_Landroid_bluetooth_BluetoothDevice_Lcom_dradania_casiolib_application_WatchDataManager_WatchDataType_ZIHandler\n" +
			"n_onWatchDataTransmitNoData:(Landroid/bluetooth/BluetoothDevice;Lcom/dradania/casiolib/application/WatchDataManager$WatchDataType;)V:GetOnWatchDataTransmitNoData_Landroid_bluetooth_BluetoothDevice_Lcom_dradania_casiolib_application_WatchDataManager_WatchDataType_Handler\n" +
			"n_onLogHeaderDataReceived:(Landroid/bluetooth/BluetoothDevice;Ljava/util/List;)V:GetOnLogHeaderDataReceived_Landroid_bluetooth_BluetoothDevice_Ljava_util_List_Handler\n" +
			"n_onLogAndPointMemoryDataReceived:(Landroid/bluetooth/BluetoothDevice;Ljava/util/List;Ljava/util/List;)V:GetOnLogAndPointMemoryDataReceived_Landroid_bluetooth_BluetoothDevice_Ljava_util_List_Ljava_util_List_Handler\n" +
			"n_onMissionLogReceived:(Landroid/bluetooth/BluetoothDevice;BLjava/util/Calendar;)V:GetOnMissionLogReceived_Landroid_bluetooth_BluetoothDevice_BLjava_util_Calendar_Handler\n" +
			"n_onActivityAndGpsLogReceived:(Landroid/bluetooth/BluetoothDevice;[B[B[B[B[B)V:GetOnActivityAndGpsLogReceived_Landroid_bluetooth_BluetoothDevice_arrayBarrayBarrayBarrayBarrayBHandler\n" +
			"n_onRunModeLocationServerStateUpdated:(Landroid/bluetooth/BluetoothDevice;Lcom/dradania/casiolib/location/RunModeLocationServer$State;)V:GetOnRunModeLocationServerStateUpdated_Landroid_bluetooth_BluetoothDevice_Lcom_dradania_casiolib_location_RunModeLocationServer_State_Handler\n" +
			"n_onRunModeLocationServerWriteRunningDistance:(Landroid/bluetooth/BluetoothDevice;Z)V:GetOnRunModeLocationServerWriteRunningDistance_Landroid_bluetooth_BluetoothDevice_ZHandler\n";
		// Static initialization finishes before the first instance exists, so all twelve native
		// methods are bound before any override can reach them.
		mono.android.Runtime.register ("CASIO_Lib.Droid.ServiceWrapper+WatchDataUserInterface, CASIO_Lib.Droid", ServiceWrapper_WatchDataUserInterface.class, __md_methods);
	}
	
	
	public ServiceWrapper_WatchDataUserInterface ()
	{
		super ();
		// Activation is skipped while a subclass instance is being built; the empty signature
		// string pairs with the empty argument array.
		if (getClass () == ServiceWrapper_WatchDataUserInterface.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.ServiceWrapper+WatchDataUserInterface, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
	}
	
	public ServiceWrapper_WatchDataUserInterface (drasadex.ServiceWrapper p0)
	{
		super ();
		// The ServiceWrapper is passed with its managed type name so that the managed constructor
		// taking that argument is selected; a null p0 is handed on as it is.
		if (getClass () == ServiceWrapper_WatchDataUserInterface.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.ServiceWrapper+WatchDataUserInterface, CASIO_Lib.Droid", "CASIO_Lib.Droid.ServiceWrapper, CASIO_Lib.Droid", this, new java.lang.Object[] { p0 });
	}
	
	
	@Override
	public void onWatchDataTransmitStarted (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.application.WatchDataManager.WatchDataType p1)
	{
		// None of these overrides calls the base implementation, so base-class behavior for these
		// callbacks never runs, and each result depends entirely on the managed handler.
		n_onWatchDataTransmitStarted (p0, p1);
	}
	
	private native void n_onWatchDataTransmitStarted (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.application.WatchDataManager.WatchDataType p1);
	
	
	@Override
	public void onWatchDataTransmitAsked (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.application.WatchDataManager.WatchDataType p1)
	{
		n_onWatchDataTransmitAsked (p0, p1);
	}
	
	private native void n_onWatchDataTransmitAsked (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.application.WatchDataManager.WatchDataType p1);
	
	
	@Override
	public void onWatchDataTransmitProgressUpdated (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.application.WatchDataManager.WatchDataType p1, int p2, boolean p3)
	{
		// The int and the boolean are forwarded unchecked, with no range test in this class.
		n_onWatchDataTransmitProgressUpdated (p0, p1, p2, p3);
	}
	
	private native void n_onWatchDataTransmitProgressUpdated (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.application.WatchDataManager.WatchDataType p1, int p2, boolean p3);
	
	
	@Override
	public void onWatchDataTransmitCompleted (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.application.WatchDataManager.WatchDataType p1, boolean p2, boolean p3, int p4, byte[] p5)
	{
		// The signature is device, data type, two booleans, an int and a byte array, which matches
		// the ZZIarrayB suffix of its descriptor entry; this method hands the array reference on
		// without copying it.
		n_onWatchDataTransmitCompleted (p0, p1, p2, p3, p4, p5);
	}
	
	private native void n_onWatchDataTransmitCompleted (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.application.WatchDataManager.WatchDataType p1, boolean p2, boolean p3, int p4, byte[] p5);
	
	
	@Override
	public void onWatchDataDeleteCompleted (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.application.WatchDataManager.WatchDataType p1, boolean p2, int p3)
	{
		// Here the descriptor suffix is ZI, for one boolean followed by one int, so the order of
		// p2 and p3 must stay as it is.
		n_onWatchDataDeleteCompleted (p0, p1, p2, p3);
	}
	
	private native void n_onWatchDataDeleteCompleted (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.application.WatchDataManager.WatchDataType p1, boolean p2, int p3);
	
	
	@Override
	public void onWatchDataTransmitNoData (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.application.WatchDataManager.WatchDataType p1)
	{
		n_onWatchDataTransmitNoData (p0, p1);
	}
	
	private native void n_onWatchDataTransmitNoData (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.application.WatchDataManager.WatchDataType p1);
	
	
	@Override
	public void onLogHeaderDataReceived (android.bluetooth.BluetoothDevice p0, java.util.List p1)
	{
		// p1 is a raw java.util.List, so nothing in this class checks its element type; the
		// descriptor records only Ljava/util/List;.
		n_onLogHeaderDataReceived (p0, p1);
	}
	
	private native void n_onLogHeaderDataReceived (android.bluetooth.BluetoothDevice p0, java.util.List p1);
	
	
	@Override
	public void onLogAndPointMemoryDataReceived (android.bluetooth.BluetoothDevice p0, java.util.List p1, java.util.List p2)
	{
		// The two lists are told apart only by their position, which must match the two
		// Ljava/util/List; entries in the descriptor.
		n_onLogAndPointMemoryDataReceived (p0, p1, p2);
	}
	
	private native void n_onLogAndPointMemoryDataReceived (android.bluetooth.BluetoothDevice p0, java.util.List p1, java.util.List p2);
	
	
	@Override
	public void onMissionLogReceived (android.bluetooth.BluetoothDevice p0, byte p1, java.util.Calendar p2)
	{
		// The byte travels as JNI code B, which is why the connector name contains
		// BLjava_util_Calendar; Java bytes are signed, so p1 lies between -128 and 127.
		n_onMissionLogReceived (p0, p1, p2);
	}
	
	private native void n_onMissionLogReceived (android.bluetooth.BluetoothDevice p0, byte p1, java.util.Calendar p2);
	
	
	@Override
	public void onActivityAndGpsLogReceived (android.bluetooth.BluetoothDevice p0, byte[] p1, byte[] p2, byte[] p3, byte[] p4, byte[] p5)
	{
		// The five byte arrays are forwarded in order and are distinguished only by position,
		// which lines up with the five [B codes and the five arrayB parts of the connector name.
		n_onActivityAndGpsLogReceived (p0, p1, p2, p3, p4, p5);
	}
	
	private native void n_onActivityAndGpsLogReceived (android.bluetooth.BluetoothDevice p0, byte[] p1, byte[] p2, byte[] p3, byte[] p4, byte[] p5);
	
	
	@Override
	public void onRunModeLocationServerStateUpdated (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.location.RunModeLocationServer.State p1)
	{
		// The nested type RunModeLocationServer.State is written RunModeLocationServer$State in
		// the descriptor, because that is the JNI form for a nested class.
		n_onRunModeLocationServerStateUpdated (p0, p1);
	}
	
	private native void n_onRunModeLocationServerStateUpdated (android.bluetooth.BluetoothDevice p0, com.dradania.casiolib.location.RunModeLocationServer.State p1);
	
	
	@Override
	public void onRunModeLocationServerWriteRunningDistance (android.bluetooth.BluetoothDevice p0, boolean p1)
	{
		n_onRunModeLocationServerWriteRunningDistance (p0, p1);
	}
	
	private native void n_onRunModeLocationServerWriteRunningDistance (android.bluetooth.BluetoothDevice p0, boolean p1);
	
	/**
	 * Created on first use, so an instance that never receives a reference allocates no list.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// No duplicate check is made, so the same object can be held more than once until the list
		// is cleared.
		refList.add (obj);
	}
	
	@Override
	public void monodroidClearReferences ()
	{
		// Empties the list without discarding it; before any reference has been added, this call
		// does nothing.
		if (refList != null)
			refList.clear ();
	}
}
