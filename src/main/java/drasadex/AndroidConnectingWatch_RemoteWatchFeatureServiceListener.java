/*
 * Forwards watch feature callbacks from the Java BLE client into a managed listener running on the
 * Mono runtime. Each callback override passes its arguments unchanged to a private native method
 * of the same name prefixed with n_, and returns nothing. A static initializer binds those native
 * methods to handler getters in a managed type when the class is initialized, so the binding
 * exists before the constructor runs. The constructor then activates the managed object for direct
 * instances. A lazily created list holds strong references to objects passed to
 * monodroidAddReference until monodroidClearReferences empties it.
 */
package drasadex;


/**
 * Subclasses the client library's listener base so it can be handed to the feature service
 * wherever that base type is expected. Implementing IGCUserPeer is why the two reference-list
 * methods at the end exist; their names and signatures must stay as they are for the runtime to
 * call them.
 */
public class AndroidConnectingWatch_RemoteWatchFeatureServiceListener
	extends com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-separated entry has three colon-separated fields: the native method name,
		// its JNI type descriptor, and the managed handler getter that supplies the
		// implementation. For example, "(I[BZ)V" reads as int, byte[] and boolean parameters with
		// a void return, matching n_onReadSettingForBLE exactly. A new callback needs an entry
		// here whose descriptor matches its native declaration. If the entry is missing or the
		// descriptor differs, the method stays unbound and calling it throws UnsatisfiedLinkError.
		// The trailing empty string only closes the concatenation, so the last real entry still
		// ends with a newline.
		__md_methods = 
			"n_onReadSettingForBLE:(I[BZ)V:GetOnReadSettingForBLE_IarrayBZHandler\n" +
			"n_onWriteSettingForBLE:(IZ)V:GetOnWriteSettingForBLE_IZHandler\n" +
			"n_onReadSettingForBasic:(I[B)V:GetOnReadSettingForBasic_IarrayBHandler\n" +
			"n_onWriteSettingForBasic:(I)V:GetOnWriteSettingForBasic_IHandler\n" +
			"n_onReadSettingForALM:(I[B)V:GetOnReadSettingForALM_IarrayBHandler\n" +
			"n_onWriteSettingForALM:(I)V:GetOnWriteSettingForALM_IHandler\n" +
			"n_onReadSettingForTMR:(I[B)V:GetOnReadSettingForTMR_IarrayBHandler\n" +
			"n_onWriteSettingForTMR:(I)V:GetOnWriteSettingForTMR_IHandler\n" +
			"n_onWriteSettingForHandSet:(I)V:GetOnWriteSettingForHandSet_IHandler\n" +
			"n_onWriteWfsSettingForHandSetCcc:(IZ)V:GetOnWriteWfsSettingForHandSetCcc_IZHandler\n" +
			"n_onChangedWfsSettingForHandSet:([B)V:GetOnChangedWfsSettingForHandSet_arrayBHandler\n" +
			"n_onReadCityName:(I[B)V:GetOnReadCityName_IarrayBHandler\n" +
			"n_onWriteCityName:(IB)V:GetOnWriteCityName_IBHandler\n" +
			"n_onReadSettingForSTWTargetTime:(I[B)V:GetOnReadSettingForSTWTargetTime_IarrayBHandler\n" +
			"n_onWriteSettingForSTWTargetTime:(I)V:GetOnWriteSettingForSTWTargetTime_IHandler\n" +
			"n_onReadSettingForProgramTMR:(I[B)V:GetOnReadSettingForProgramTMR_IarrayBHandler\n" +
			"n_onWriteSettingForProgramTMR:(I)V:GetOnWriteSettingForProgramTMR_IHandler\n" +
			"n_onChangedSTWControl:([B)V:GetOnChangedSTWControl_arrayBHandler\n" +
			"n_onReadSTWControl:(I[B)V:GetOnReadSTWControl_IarrayBHandler\n" +
			"n_onReadSettingForExercise:(I[B)V:GetOnReadSettingForExercise_IarrayBHandler\n" +
			"n_onWriteSettingForExercise:(I)V:GetOnWriteSettingForExercise_IHandler\n" +
			"n_onReadTideData:(IB[B)V:GetOnReadTideData_IBarrayBHandler\n" +
			"n_onWriteTideData:(IB)V:GetOnWriteTideData_IBHandler\n" +
			"n_onReadSettingForSensor:(I[B)V:GetOnReadSettingForSensor_IarrayBHandler\n" +
			"n_onWriteSettingForSensor:(I)V:GetOnWriteSettingForSensor_IHandler\n" +
			"n_onReadReminderName:(I[B)V:GetOnReadReminderName_IarrayBHandler\n" +
			"n_onWriteReminderName:(I)V:GetOnWriteReminderName_IHandler\n" +
			"n_onReadSettingForReminder:(I[B)V:GetOnReadSettingForReminder_IarrayBHandler\n" +
			"n_onWriteSettingForReminder:(I)V:GetOnWriteSettingForReminder_IHandler\n" +
			"n_onReadCountDownAlarmName:(I[B)V:GetOnReadCountDownAlarmName_IarrayBHandler\n" +
			"n_onWriteCountDownAlarmName:(I)V:GetOnWriteCountDownAlarmName_IHandler\n" +
			"n_onReadSettingForCountDownAlarm:(I[B)V:GetOnReadSettingForCountDownAlarm_IarrayBHandler\n" +
			"n_onWriteSettingForCountDownAlarm:(I)V:GetOnWriteSettingForCountDownAlarm_IHandler\n" +
			"n_onReadSettingForSTWTargetLastTime:(I[B)V:GetOnReadSettingForSTWTargetLastTime_IarrayBHandler\n" +
			"n_onWriteSettingForSTWTargetLastTime:(I)V:GetOnWriteSettingForSTWTargetLastTime_IHandler\n" +
			"n_onReadCorrectSensor:(I[B)V:GetOnReadCorrectSensor_IarrayBHandler\n" +
			"n_onWriteCorrectSensor:(I[B)V:GetOnWriteCorrectSensor_IarrayBHandler\n" +
			"n_onReadSettingForModeCustomize:(I[B)V:GetOnReadSettingForModeCustomize_IarrayBHandler\n" +
			"n_onWriteSettingForModeCustomize:(I)V:GetOnWriteSettingForModeCustomize_IHandler\n" +
			"n_onReadSettingForModeCustomize2:(I[B)V:GetOnReadSettingForModeCustomize2_IarrayBHandler\n" +
			"n_onWriteSettingForModeCustomize2:(I)V:GetOnWriteSettingForModeCustomize2_IHandler\n" +
			"n_onReadNotificationManager:(I[B)V:GetOnReadNotificationManager_IarrayBHandler\n" +
			"n_onWriteNotificationManager:(I)V:GetOnWriteNotificationManager_IHandler\n" +
			"n_onReadSettingForRunModeFace:(I[B)V:GetOnReadSettingForRunModeFace_IarrayBHandler\n" +
			"n_onWriteSettingForRunModeFace:(I)V:GetOnWriteSettingForRunModeFace_IHandler\n" +
			"n_onReadSettingForCustomAlert:(I[B)V:GetOnReadSettingForCustomAlert_IarrayBHandler\n" +
			"n_onWriteSettingForCustomAlert:(I)V:GetOnWriteSettingForCustomAlert_IHandler\n" +
			"n_onReadSettingForRunMeasurement:(I[B)V:GetOnReadSettingForRunMeasurement_IarrayBHandler\n" +
			"n_onWriteSettingForRunMeasurement:(I)V:GetOnWriteSettingForRunMeasurement_IHandler\n" +
			"n_onReadSettingForHeartRateMonitor:(I[B)V:GetOnReadSettingForHeartRateMonitor_IarrayBHandler\n" +
			"n_onWriteSettingForHeartRateMonitor:(I)V:GetOnWriteSettingForHeartRateMonitor_IHandler\n" +
			"n_onReadSettingForNotificationMethod:(I[B)V:GetOnReadSettingForNotificationMethod_IarrayBHandler\n" +
			"n_onWriteSettingForNotificationMethod:(I)V:GetOnWriteSettingForNotificationMethod_IHandler\n" +
			"n_onReadSettingForTargetValue:(I[B)V:GetOnReadSettingForTargetValue_IarrayBHandler\n" +
			"n_onWriteSettingForTargetValue:(I)V:GetOnWriteSettingForTargetValue_IHandler\n" +
			"n_onReadTimerName:(I[B)V:GetOnReadTimerName_IarrayBHandler\n" +
			"n_onWriteTimerName:(I)V:GetOnWriteTimerName_IHandler\n" +
			"n_onReadSettingForUserProfile:(I[B)V:GetOnReadSettingForUserProfile_IarrayBHandler\n" +
			"n_onWriteSettingForUserProfile:(I)V:GetOnWriteSettingForUserProfile_IHandler\n" +
			"n_onReadSettingForMarkingNaviPoint:(I[B)V:GetOnReadSettingForMarkingNaviPoint_IarrayBHandler\n" +
			"n_onWriteSettingForMarkingNaviPoint:(I)V:GetOnWriteSettingForMarkingNaviPoint_IHandler\n" +
			"n_onReadWatchCondition:(I[B)V:GetOnReadWatchCondition_IarrayBHandler\n" +
			"n_onReadSettingForFish:(I[B)V:GetOnReadSettingForFish_IarrayBHandler\n" +
			"n_onWriteSettingForFish:(I)V:GetOnWriteSettingForFish_IHandler\n" +
			"";
		// Binds the native methods above to their managed handlers
		mono.android.Runtime.register ("CASIO_Lib.Droid.AndroidConnectingWatch+RemoteWatchFeatureServiceListener, CASIO_Lib.Droid", AndroidConnectingWatch_RemoteWatchFeatureServiceListener.class, __md_methods);
	}


	/**
	 * This no-argument constructor is the only one shown. Construction first builds the Java
	 * listener base, then ties this instance to its managed counterpart.
	 */
	public AndroidConnectingWatch_RemoteWatchFeatureServiceListener ()
	{
		// The base listener is constructed before activation. The Java side is therefore fully
		// initialized when the managed object is created and linked to this instance.
		super ();
		// The exact-class test means only a direct instance of this class activates the managed
		// type named here. For a subclass instance getClass() differs, so this constructor skips
		// activation rather than binding the subclass to this particular managed type. The empty
		// signature string and empty argument array select the managed type's parameterless
		// constructor.
		if (getClass () == AndroidConnectingWatch_RemoteWatchFeatureServiceListener.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidConnectingWatch+RemoteWatchFeatureServiceListener, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Carries an int, a byte array and a boolean across unchanged. None of them is checked or
	 * copied on the Java side, so a null array reaches the managed handler as null.
	 */
	public void onReadSettingForBLE (int p0, byte[] p1, boolean p2)
	{
		n_onReadSettingForBLE (p0, p1, p2);
	}

	/**
	 * Has no Java body. Its implementation comes from the handler getter registered for it in the
	 * static block, and a call made before that registration fails.
	 */
	private native void n_onReadSettingForBLE (int p0, byte[] p1, boolean p2);


	/**
	 * Unlike the read variant, this carries no byte array, only the int and a boolean. Its
	 * descriptor is "(IZ)V".
	 */
	public void onWriteSettingForBLE (int p0, boolean p1)
	{
		n_onWriteSettingForBLE (p0, p1);
	}

	private native void n_onWriteSettingForBLE (int p0, boolean p1);


	/**
	 * Most read callbacks share this shape of an int followed by a byte array. In the registration
	 * string that shape appears as the descriptor "(I[B)V" with a handler name ending in
	 * _IarrayBHandler.
	 */
	public void onReadSettingForBasic (int p0, byte[] p1)
	{
		n_onReadSettingForBasic (p0, p1);
	}

	private native void n_onReadSettingForBasic (int p0, byte[] p1);


	/**
	 * Most write callbacks carry only an int and register with the descriptor "(I)V". The managed
	 * side therefore receives no payload for these.
	 */
	public void onWriteSettingForBasic (int p0)
	{
		n_onWriteSettingForBasic (p0);
	}

	private native void n_onWriteSettingForBasic (int p0);


	public void onReadSettingForALM (int p0, byte[] p1)
	{
		n_onReadSettingForALM (p0, p1);
	}

	private native void n_onReadSettingForALM (int p0, byte[] p1);


	public void onWriteSettingForALM (int p0)
	{
		n_onWriteSettingForALM (p0);
	}

	private native void n_onWriteSettingForALM (int p0);


	public void onReadSettingForTMR (int p0, byte[] p1)
	{
		n_onReadSettingForTMR (p0, p1);
	}

	private native void n_onReadSettingForTMR (int p0, byte[] p1);


	public void onWriteSettingForTMR (int p0)
	{
		n_onWriteSettingForTMR (p0);
	}

	private native void n_onWriteSettingForTMR (int p0);


	/**
	 * This write callback has no read counterpart in this class. It still follows the int-only
	 * shape used by the other write callbacks.
	 */
	public void onWriteSettingForHandSet (int p0)
	{
		n_onWriteSettingForHandSet (p0);
	}

	private native void n_onWriteSettingForHandSet (int p0);


	/**
	 * Carries an int and a boolean, registered as "(IZ)V", the same shape as onWriteSettingForBLE.
	 */
	public void onWriteWfsSettingForHandSetCcc (int p0, boolean p1)
	{
		n_onWriteWfsSettingForHandSetCcc (p0, p1);
	}

	private native void n_onWriteWfsSettingForHandSetCcc (int p0, boolean p1);


	/**
	 * Change notifications such as this one carry only a byte array with no leading int. They
	 * register with the descriptor "([B)V".
	 */
	public void onChangedWfsSettingForHandSet (byte[] p0)
	{
		n_onChangedWfsSettingForHandSet (p0);
	}

	private native void n_onChangedWfsSettingForHandSet (byte[] p0);


	public void onReadCityName (int p0, byte[] p1)
	{
		n_onReadCityName (p0, p1);
	}

	private native void n_onReadCityName (int p0, byte[] p1);


	/**
	 * Differs from the other name writes by also passing a single byte after the int. The
	 * descriptor "(IB)V" and the handler suffix _IBHandler must keep that byte parameter.
	 */
	public void onWriteCityName (int p0, byte p1)
	{
		n_onWriteCityName (p0, p1);
	}

	private native void n_onWriteCityName (int p0, byte p1);


	public void onReadSettingForSTWTargetTime (int p0, byte[] p1)
	{
		n_onReadSettingForSTWTargetTime (p0, p1);
	}

	private native void n_onReadSettingForSTWTargetTime (int p0, byte[] p1);


	public void onWriteSettingForSTWTargetTime (int p0)
	{
		n_onWriteSettingForSTWTargetTime (p0);
	}

	private native void n_onWriteSettingForSTWTargetTime (int p0);


	public void onReadSettingForProgramTMR (int p0, byte[] p1)
	{
		n_onReadSettingForProgramTMR (p0, p1);
	}

	private native void n_onReadSettingForProgramTMR (int p0, byte[] p1);


	public void onWriteSettingForProgramTMR (int p0)
	{
		n_onWriteSettingForProgramTMR (p0);
	}

	private native void n_onWriteSettingForProgramTMR (int p0);


	/**
	 * Another array-only change notification. It pairs with onReadSTWControl, which adds the
	 * leading int.
	 */
	public void onChangedSTWControl (byte[] p0)
	{
		n_onChangedSTWControl (p0);
	}

	private native void n_onChangedSTWControl (byte[] p0);


	public void onReadSTWControl (int p0, byte[] p1)
	{
		n_onReadSTWControl (p0, p1);
	}

	private native void n_onReadSTWControl (int p0, byte[] p1);


	public void onReadSettingForExercise (int p0, byte[] p1)
	{
		n_onReadSettingForExercise (p0, p1);
	}

	private native void n_onReadSettingForExercise (int p0, byte[] p1);


	public void onWriteSettingForExercise (int p0)
	{
		n_onWriteSettingForExercise (p0);
	}

	private native void n_onWriteSettingForExercise (int p0);


	/**
	 * This is the only callback with three parameters in the order int, byte, byte array. Its
	 * descriptor "(IB[B)V" must list them in that same order, or registration and dispatch no
	 * longer line up.
	 */
	public void onReadTideData (int p0, byte p1, byte[] p2)
	{
		n_onReadTideData (p0, p1, p2);
	}

	private native void n_onReadTideData (int p0, byte p1, byte[] p2);


	/**
	 * Pairs with onReadTideData but drops the array, keeping the int and byte.
	 */
	public void onWriteTideData (int p0, byte p1)
	{
		n_onWriteTideData (p0, p1);
	}

	private native void n_onWriteTideData (int p0, byte p1);


	public void onReadSettingForSensor (int p0, byte[] p1)
	{
		n_onReadSettingForSensor (p0, p1);
	}

	private native void n_onReadSettingForSensor (int p0, byte[] p1);


	public void onWriteSettingForSensor (int p0)
	{
		n_onWriteSettingForSensor (p0);
	}

	private native void n_onWriteSettingForSensor (int p0);


	public void onReadReminderName (int p0, byte[] p1)
	{
		n_onReadReminderName (p0, p1);
	}

	private native void n_onReadReminderName (int p0, byte[] p1);


	public void onWriteReminderName (int p0)
	{
		n_onWriteReminderName (p0);
	}

	private native void n_onWriteReminderName (int p0);


	public void onReadSettingForReminder (int p0, byte[] p1)
	{
		n_onReadSettingForReminder (p0, p1);
	}

	private native void n_onReadSettingForReminder (int p0, byte[] p1);


	public void onWriteSettingForReminder (int p0)
	{
		n_onWriteSettingForReminder (p0);
	}

	private native void n_onWriteSettingForReminder (int p0);


	public void onReadCountDownAlarmName (int p0, byte[] p1)
	{
		n_onReadCountDownAlarmName (p0, p1);
	}

	private native void n_onReadCountDownAlarmName (int p0, byte[] p1);


	public void onWriteCountDownAlarmName (int p0)
	{
		n_onWriteCountDownAlarmName (p0);
	}

	private native void n_onWriteCountDownAlarmName (int p0);


	public void onReadSettingForCountDownAlarm (int p0, byte[] p1)
	{
		n_onReadSettingForCountDownAlarm (p0, p1);
	}

	private native void n_onReadSettingForCountDownAlarm (int p0, byte[] p1);


	public void onWriteSettingForCountDownAlarm (int p0)
	{
		n_onWriteSettingForCountDownAlarm (p0);
	}

	private native void n_onWriteSettingForCountDownAlarm (int p0);


	public void onReadSettingForSTWTargetLastTime (int p0, byte[] p1)
	{
		n_onReadSettingForSTWTargetLastTime (p0, p1);
	}

	private native void n_onReadSettingForSTWTargetLastTime (int p0, byte[] p1);


	public void onWriteSettingForSTWTargetLastTime (int p0)
	{
		n_onWriteSettingForSTWTargetLastTime (p0);
	}

	private native void n_onWriteSettingForSTWTargetLastTime (int p0);


	public void onReadCorrectSensor (int p0, byte[] p1)
	{
		n_onReadCorrectSensor (p0, p1);
	}

	private native void n_onReadCorrectSensor (int p0, byte[] p1);


	/**
	 * Unlike the other write callbacks, this one forwards a byte array as well as the int. It is
	 * registered with the read-style descriptor "(I[B)V" and the _IarrayBHandler suffix.
	 */
	public void onWriteCorrectSensor (int p0, byte[] p1)
	{
		n_onWriteCorrectSensor (p0, p1);
	}

	private native void n_onWriteCorrectSensor (int p0, byte[] p1);


	public void onReadSettingForModeCustomize (int p0, byte[] p1)
	{
		n_onReadSettingForModeCustomize (p0, p1);
	}

	private native void n_onReadSettingForModeCustomize (int p0, byte[] p1);


	public void onWriteSettingForModeCustomize (int p0)
	{
		n_onWriteSettingForModeCustomize (p0);
	}

	private native void n_onWriteSettingForModeCustomize (int p0);


	/**
	 * This second mode-customize pair is registered separately from the first. Each pair needs its
	 * own entries in the registration string, even though the shapes are identical.
	 */
	public void onReadSettingForModeCustomize2 (int p0, byte[] p1)
	{
		n_onReadSettingForModeCustomize2 (p0, p1);
	}

	private native void n_onReadSettingForModeCustomize2 (int p0, byte[] p1);


	public void onWriteSettingForModeCustomize2 (int p0)
	{
		n_onWriteSettingForModeCustomize2 (p0);
	}

	private native void n_onWriteSettingForModeCustomize2 (int p0);


	public void onReadNotificationManager (int p0, byte[] p1)
	{
		n_onReadNotificationManager (p0, p1);
	}

	private native void n_onReadNotificationManager (int p0, byte[] p1);


	public void onWriteNotificationManager (int p0)
	{
		n_onWriteNotificationManager (p0);
	}

	private native void n_onWriteNotificationManager (int p0);


	public void onReadSettingForRunModeFace (int p0, byte[] p1)
	{
		n_onReadSettingForRunModeFace (p0, p1);
	}

	private native void n_onReadSettingForRunModeFace (int p0, byte[] p1);


	public void onWriteSettingForRunModeFace (int p0)
	{
		n_onWriteSettingForRunModeFace (p0);
	}

	private native void n_onWriteSettingForRunModeFace (int p0);


	public void onReadSettingForCustomAlert (int p0, byte[] p1)
	{
		n_onReadSettingForCustomAlert (p0, p1);
	}

	private native void n_onReadSettingForCustomAlert (int p0, byte[] p1);


	public void onWriteSettingForCustomAlert (int p0)
	{
		n_onWriteSettingForCustomAlert (p0);
	}

	private native void n_onWriteSettingForCustomAlert (int p0);


	public void onReadSettingForRunMeasurement (int p0, byte[] p1)
	{
		n_onReadSettingForRunMeasurement (p0, p1);
	}

	private native void n_onReadSettingForRunMeasurement (int p0, byte[] p1);


	public void onWriteSettingForRunMeasurement (int p0)
	{
		n_onWriteSettingForRunMeasurement (p0);
	}

	private native void n_onWriteSettingForRunMeasurement (int p0);


	public void onReadSettingForHeartRateMonitor (int p0, byte[] p1)
	{
		n_onReadSettingForHeartRateMonitor (p0, p1);
	}

	private native void n_onReadSettingForHeartRateMonitor (int p0, byte[] p1);


	public void onWriteSettingForHeartRateMonitor (int p0)
	{
		n_onWriteSettingForHeartRateMonitor (p0);
	}

	private native void n_onWriteSettingForHeartRateMonitor (int p0);


	public void onReadSettingForNotificationMethod (int p0, byte[] p1)
	{
		n_onReadSettingForNotificationMethod (p0, p1);
	}

	private native void n_onReadSettingForNotificationMethod (int p0, byte[] p1);


	public void onWriteSettingForNotificationMethod (int p0)
	{
		n_onWriteSettingForNotificationMethod (p0);
	}

	private native void n_onWriteSettingForNotificationMethod (int p0);


	public void onReadSettingForTargetValue (int p0, byte[] p1)
	{
		n_onReadSettingForTargetValue (p0, p1);
	}

	private native void n_onReadSettingForTargetValue (int p0, byte[] p1);


	public void onWriteSettingForTargetValue (int p0)
	{
		n_onWriteSettingForTargetValue (p0);
	}

	private native void n_onWriteSettingForTargetValue (int p0);


	public void onReadTimerName (int p0, byte[] p1)
	{
		n_onReadTimerName (p0, p1);
	}

	private native void n_onReadTimerName (int p0, byte[] p1);


	public void onWriteTimerName (int p0)
	{
		n_onWriteTimerName (p0);
	}

	private native void n_onWriteTimerName (int p0);


	public void onReadSettingForUserProfile (int p0, byte[] p1)
	{
		n_onReadSettingForUserProfile (p0, p1);
	}

	private native void n_onReadSettingForUserProfile (int p0, byte[] p1);


	public void onWriteSettingForUserProfile (int p0)
	{
		n_onWriteSettingForUserProfile (p0);
	}

	private native void n_onWriteSettingForUserProfile (int p0);


	public void onReadSettingForMarkingNaviPoint (int p0, byte[] p1)
	{
		n_onReadSettingForMarkingNaviPoint (p0, p1);
	}

	private native void n_onReadSettingForMarkingNaviPoint (int p0, byte[] p1);


	public void onWriteSettingForMarkingNaviPoint (int p0)
	{
		n_onWriteSettingForMarkingNaviPoint (p0);
	}

	private native void n_onWriteSettingForMarkingNaviPoint (int p0);


	/**
	 * This read callback has no write counterpart here. It forwards the int and byte array as
	 * received.
	 */
	public void onReadWatchCondition (int p0, byte[] p1)
	{
		n_onReadWatchCondition (p0, p1);
	}

	private native void n_onReadWatchCondition (int p0, byte[] p1);


	public void onReadSettingForFish (int p0, byte[] p1)
	{
		n_onReadSettingForFish (p0, p1);
	}

	private native void n_onReadSettingForFish (int p0, byte[] p1);


	/**
	 * This is the last callback. Its registration entry is the final line before the closing empty
	 * string in the static block.
	 */
	public void onWriteSettingForFish (int p0)
	{
		n_onWriteSettingForFish (p0);
	}

	/**
	 * Like every other n_ method, this is resolved only through the registration string. Renaming
	 * either this declaration or its entry breaks the link between them.
	 */
	private native void n_onWriteSettingForFish (int p0);

	/**
	 * Starts as null and is created on the first add. Until then, clearing does nothing.
	 */
	private java.util.ArrayList refList;
	/**
	 * Appends without checking for duplicates, so adding the same object twice keeps two
	 * references to it in the list.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Creating the list lazily avoids allocating it for instances that never receive a
		// reference.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Empties the list but keeps the list object, so later adds reuse it instead of allocating
	 * again.
	 */
	public void monodroidClearReferences ()
	{
		// The null guard makes clearing before any add a harmless no-op.
		if (refList != null)
			refList.clear ();
	}
}
