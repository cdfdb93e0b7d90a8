/*
 * Hosts an Android activity whose logic runs in managed .NET code. Every lifecycle override and
 * every AutoTest_ method is a one-line wrapper that passes its arguments unchanged to a private
 * native n_ method and returns that method's result. The static initializer runs once, when the
 * class is first initialised, and registers the class with the Mono runtime, binding each n_
 * method to a managed handler listed in __md_methods. Each constructor then attaches a managed
 * peer to the new Java object, and refList keeps Java objects alive on behalf of that peer.
 */
package com.dradania.premium.mrg;

/**
 * Implementing IGCUserPeer lets the Mono runtime's garbage collector call monodroidAddReference
 * and monodroidClearReferences on this object.
 */
public class MainActivity
	extends crc643f46942d9dd1fff9.FormsAppCompatActivity
	implements
		mono.android.IGCUserPeer
{
	/** @hide */
	public static final String __md_methods;
	static {
		// Each entry has the form name:JNI signature:handler, entries are separated by newlines,
		// and the list ends with the empty string. For example, n_onCreate:(Landroid/os/Bundle;)V
		// declares one Bundle argument and a void result, and
		// GetOnCreate_Landroid_os_Bundle_Handler names the managed method that supplies the
		// implementation. Entries ending in __export__ are methods exported from managed code
		// rather than overrides of a Java method. Any native method added to this class needs a
		// matching entry here, or its call has no implementation to bind to.
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onDestroy:()V:GetOnDestroyHandler\n" +
			"n_onStart:()V:GetOnStartHandler\n" +
			"n_onResume:()V:GetOnResumeHandler\n" +
			"n_onRequestPermissionsResult:(I[Ljava/lang/String;[I)V:GetOnRequestPermissionsResult_IarrayLjava_lang_String_arrayIHandler\n" +
			"n_onActivityResult:(IILandroid/content/Intent;)V:GetOnActivityResult_IILandroid_content_Intent_Handler\n" +
			"n_AutoTest_RunningMode:(Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_SetRunningMode:(Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_ResetRunningMode:(Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_RegisteredWatch:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_OnNewWatchFound:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_OnNewWatchNotFound:(Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_ConnectNewWatch:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_ConnectNewWatchFailed:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_ConnectNewWatchFailedButRegistered:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_ConnectingWatch:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_ConnectedWatch:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_ConnectedWatchFailed:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_ConnectedWatchFailedAndUnregistered:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_DisconnectWatch:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_ManualSynchroTime:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_AutoSynchroTime:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_FindPhone:(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_WriteSettingsFailed:(Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_WriteSettingsMovingHand:(Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_SetTimeAdjustmentHistoriesOnCurrentConnectingWatch:(I)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_SetSerialInfo:(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_SetSerialInfoFailed:(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_SetSerialInfoNetworkError:(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_SetCheckBatteryResultChargeWarning:(Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_SetCheckBatteryResultChargeWarningAndSupport:(Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_SetCheckSolarCellResultChargeWarning:(Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_SetCheckSolarCellResultChargeWarningAndSupport:(Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_SetCheckMagneticFieldResult:(Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_SetBatteryLevelOnCurrentConnectingWatch:(I)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_BleStatus:(Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_BleOff:(Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_BleOn:(Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_CultureInfo:(Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_SetCultureInfo:(Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"n_AutoTest_SetNextCultureInfo:(Ljava/lang/String;)Ljava/lang/String;:__export__\n" +
			"";
		// The first argument is the assembly-qualified managed type name. It must match the
		// managed class exactly, because the runtime uses it to locate the handlers listed in
		// __md_methods.
		mono.android.Runtime.register ("MRG.Droid.MainActivity, MRG.Droid", MainActivity.class, __md_methods);
	}


	/**
	 * The getClass check skips activation while a subclass is being built, so a subclass can
	 * activate under its own managed type name instead of this one. The empty signature string
	 * selects the managed constructor that takes no arguments.
	 */
	public MainActivity ()
	{
		super ();
		if (getClass () == MainActivity.class)
			mono.android.TypeManager.Activate ("MRG.Droid.MainActivity, MRG.Droid", "", this, new java.lang.Object[] {  });
	}

	/**
	 * The signature string System.Int32, mscorlib names the managed parameter type, so the runtime
	 * picks the managed constructor taking one int and passes p0 to it inside the Object array.
	 */
	public MainActivity (int p0)
	{
		super (p0);
		if (getClass () == MainActivity.class)
			mono.android.TypeManager.Activate ("MRG.Droid.MainActivity, MRG.Droid", "System.Int32, mscorlib", this, new java.lang.Object[] { p0 });
	}


	/**
	 * Forwards the saved-state Bundle, which Android passes as null on a fresh launch, to the
	 * managed handler. Nothing here calls the superclass, so what happens on creation is decided
	 * by n_onCreate.
	 */
	public void onCreate (android.os.Bundle p0)
	{
		n_onCreate (p0);
	}

	/**
	 * Bound at registration to GetOnCreate_Landroid_os_Bundle_Handler. Its parameter list must
	 * stay identical to that entry's JNI descriptor.
	 */
	private native void n_onCreate (android.os.Bundle p0);


	/**
	 * Like the other lifecycle overrides, this one has no Java-side logic, so any change to
	 * teardown behaviour belongs in the managed handler.
	 */
	public void onDestroy ()
	{
		n_onDestroy ();
	}

	private native void n_onDestroy ();


	public void onStart ()
	{
		n_onStart ();
	}

	private native void n_onStart ();


	public void onResume ()
	{
		n_onResume ();
	}

	private native void n_onResume ();


	/**
	 * p0 is the request code, and p1 and p2 are parallel arrays of permission names and grant
	 * results. Android may deliver both arrays empty when the request is interrupted, and they
	 * reach the managed side unchanged.
	 */
	public void onRequestPermissionsResult (int p0, java.lang.String[] p1, int[] p2)
	{
		n_onRequestPermissionsResult (p0, p1, p2);
	}

	private native void n_onRequestPermissionsResult (int p0, java.lang.String[] p1, int[] p2);


	/**
	 * p0 is the request code the activity was started with, p1 is the result code, and p2 is the
	 * returned Intent, which may be null. All three pass through untouched.
	 */
	public void onActivityResult (int p0, int p1, android.content.Intent p2)
	{
		n_onActivityResult (p0, p1, p2);
	}

	private native void n_onActivityResult (int p0, int p1, android.content.Intent p2);


	/**
	 * Each AutoTest_ method is a public entry exported from managed code, so callers can reach it
	 * by name through Java. The Java side passes the string argument straight through, null
	 * included, and returns whatever string the managed method produces.
	 */
	public java.lang.String AutoTest_RunningMode (java.lang.String p0)
	{
		return n_AutoTest_RunningMode (p0);
	}

	private native java.lang.String n_AutoTest_RunningMode (java.lang.String p0);


	public java.lang.String AutoTest_SetRunningMode (java.lang.String p0)
	{
		return n_AutoTest_SetRunningMode (p0);
	}

	private native java.lang.String n_AutoTest_SetRunningMode (java.lang.String p0);


	public java.lang.String AutoTest_ResetRunningMode (java.lang.String p0)
	{
		return n_AutoTest_ResetRunningMode (p0);
	}

	private native java.lang.String n_AutoTest_ResetRunningMode (java.lang.String p0);


	/**
	 * The two-argument wrappers from here on follow the same pattern. Their arguments keep the
	 * order p0, p1 when they cross to the managed side, matching the
	 * (Ljava/lang/String;Ljava/lang/String;) descriptor in __md_methods.
	 */
	public java.lang.String AutoTest_RegisteredWatch (java.lang.String p0, java.lang.String p1)
	{
		return n_AutoTest_RegisteredWatch (p0, p1);
	}

	private native java.lang.String n_AutoTest_RegisteredWatch (java.lang.String p0, java.lang.String p1);


	public java.lang.String AutoTest_OnNewWatchFound (java.lang.String p0, java.lang.String p1)
	{
		return n_AutoTest_OnNewWatchFound (p0, p1);
	}

	private native java.lang.String n_AutoTest_OnNewWatchFound (java.lang.String p0, java.lang.String p1);


	public java.lang.String AutoTest_OnNewWatchNotFound (java.lang.String p0)
	{
		return n_AutoTest_OnNewWatchNotFound (p0);
	}

	private native java.lang.String n_AutoTest_OnNewWatchNotFound (java.lang.String p0);


	public java.lang.String AutoTest_ConnectNewWatch (java.lang.String p0, java.lang.String p1)
	{
		return n_AutoTest_ConnectNewWatch (p0, p1);
	}

	private native java.lang.String n_AutoTest_ConnectNewWatch (java.lang.String p0, java.lang.String p1);


	public java.lang.String AutoTest_ConnectNewWatchFailed (java.lang.String p0, java.lang.String p1)
	{
		return n_AutoTest_ConnectNewWatchFailed (p0, p1);
	}

	private native java.lang.String n_AutoTest_ConnectNewWatchFailed (java.lang.String p0, java.lang.String p1);


	public java.lang.String AutoTest_ConnectNewWatchFailedButRegistered (java.lang.String p0, java.lang.String p1)
	{
		return n_AutoTest_ConnectNewWatchFailedButRegistered (p0, p1);
	}

	private native java.lang.String n_AutoTest_ConnectNewWatchFailedButRegistered (java.lang.String p0, java.lang.String p1);


	public java.lang.String AutoTest_ConnectingWatch (java.lang.String p0, java.lang.String p1)
	{
		return n_AutoTest_ConnectingWatch (p0, p1);
	}

	private native java.lang.String n_AutoTest_ConnectingWatch (java.lang.String p0, java.lang.String p1);


	public java.lang.String AutoTest_ConnectedWatch (java.lang.String p0, java.lang.String p1)
	{
		return n_AutoTest_ConnectedWatch (p0, p1);
	}

	private native java.lang.String n_AutoTest_ConnectedWatch (java.lang.String p0, java.lang.String p1);


	public java.lang.String AutoTest_ConnectedWatchFailed (java.lang.String p0, java.lang.String p1)
	{
		return n_AutoTest_ConnectedWatchFailed (p0, p1);
	}

	private native java.lang.String n_AutoTest_ConnectedWatchFailed (java.lang.String p0, java.lang.String p1);


	public java.lang.String AutoTest_ConnectedWatchFailedAndUnregistered (java.lang.String p0, java.lang.String p1)
	{
		return n_AutoTest_ConnectedWatchFailedAndUnregistered (p0, p1);
	}

	private native java.lang.String n_AutoTest_ConnectedWatchFailedAndUnregistered (java.lang.String p0, java.lang.String p1);


	public java.lang.String AutoTest_DisconnectWatch (java.lang.String p0, java.lang.String p1)
	{
		return n_AutoTest_DisconnectWatch (p0, p1);
	}

	private native java.lang.String n_AutoTest_DisconnectWatch (java.lang.String p0, java.lang.String p1);


	public java.lang.String AutoTest_ManualSynchroTime (java.lang.String p0, java.lang.String p1)
	{
		return n_AutoTest_ManualSynchroTime (p0, p1);
	}

	private native java.lang.String n_AutoTest_ManualSynchroTime (java.lang.String p0, java.lang.String p1);


	public java.lang.String AutoTest_AutoSynchroTime (java.lang.String p0, java.lang.String p1)
	{
		return n_AutoTest_AutoSynchroTime (p0, p1);
	}

	private native java.lang.String n_AutoTest_AutoSynchroTime (java.lang.String p0, java.lang.String p1);


	public java.lang.String AutoTest_FindPhone (java.lang.String p0, java.lang.String p1)
	{
		return n_AutoTest_FindPhone (p0, p1);
	}

	private native java.lang.String n_AutoTest_FindPhone (java.lang.String p0, java.lang.String p1);


	public java.lang.String AutoTest_WriteSettingsFailed (java.lang.String p0)
	{
		return n_AutoTest_WriteSettingsFailed (p0);
	}

	private native java.lang.String n_AutoTest_WriteSettingsFailed (java.lang.String p0);


	public java.lang.String AutoTest_WriteSettingsMovingHand (java.lang.String p0)
	{
		return n_AutoTest_WriteSettingsMovingHand (p0);
	}

	private native java.lang.String n_AutoTest_WriteSettingsMovingHand (java.lang.String p0);


	/**
	 * Takes a Java int rather than a string, matching the (I) descriptor in __md_methods. Changing
	 * the parameter type here without changing that entry breaks the binding.
	 */
	public java.lang.String AutoTest_SetTimeAdjustmentHistoriesOnCurrentConnectingWatch (int p0)
	{
		return n_AutoTest_SetTimeAdjustmentHistoriesOnCurrentConnectingWatch (p0);
	}

	private native java.lang.String n_AutoTest_SetTimeAdjustmentHistoriesOnCurrentConnectingWatch (int p0);


	/**
	 * The only wrapper with five string arguments. Its descriptor in __md_methods lists five
	 * Ljava/lang/String; entries in the same order.
	 */
	public java.lang.String AutoTest_SetSerialInfo (java.lang.String p0, java.lang.String p1, java.lang.String p2, java.lang.String p3, java.lang.String p4)
	{
		return n_AutoTest_SetSerialInfo (p0, p1, p2, p3, p4);
	}

	private native java.lang.String n_AutoTest_SetSerialInfo (java.lang.String p0, java.lang.String p1, java.lang.String p2, java.lang.String p3, java.lang.String p4);


	public java.lang.String AutoTest_SetSerialInfoFailed (java.lang.String p0, java.lang.String p1, java.lang.String p2)
	{
		return n_AutoTest_SetSerialInfoFailed (p0, p1, p2);
	}

	private native java.lang.String n_AutoTest_SetSerialInfoFailed (java.lang.String p0, java.lang.String p1, java.lang.String p2);


	public java.lang.String AutoTest_SetSerialInfoNetworkError (java.lang.String p0, java.lang.String p1, java.lang.String p2)
	{
		return n_AutoTest_SetSerialInfoNetworkError (p0, p1, p2);
	}

	private native java.lang.String n_AutoTest_SetSerialInfoNetworkError (java.lang.String p0, java.lang.String p1, java.lang.String p2);


	public java.lang.String AutoTest_SetCheckBatteryResultChargeWarning (java.lang.String p0)
	{
		return n_AutoTest_SetCheckBatteryResultChargeWarning (p0);
	}

	private native java.lang.String n_AutoTest_SetCheckBatteryResultChargeWarning (java.lang.String p0);


	public java.lang.String AutoTest_SetCheckBatteryResultChargeWarningAndSupport (java.lang.String p0)
	{
		return n_AutoTest_SetCheckBatteryResultChargeWarningAndSupport (p0);
	}

	private native java.lang.String n_AutoTest_SetCheckBatteryResultChargeWarningAndSupport (java.lang.String p0);


	public java.lang.String AutoTest_SetCheckSolarCellResultChargeWarning (java.lang.String p0)
	{
		return n_AutoTest_SetCheckSolarCellResultChargeWarning (p0);
	}

	private native java.lang.String n_AutoTest_SetCheckSolarCellResultChargeWarning (java.lang.String p0);


	public java.lang.String AutoTest_SetCheckSolarCellResultChargeWarningAndSupport (java.lang.String p0)
	{
		return n_AutoTest_SetCheckSolarCellResultChargeWarningAndSupport (p0);
	}

	private native java.lang.String n_AutoTest_SetCheckSolarCellResultChargeWarningAndSupport (java.lang.String p0);


	public java.lang.String AutoTest_SetCheckMagneticFieldResult (java.lang.String p0)
	{
		return n_AutoTest_SetCheckMagneticFieldResult (p0);
	}

	private native java.lang.String n_AutoTest_SetCheckMagneticFieldResult (java.lang.String p0);


	/**
	 * Another int-argument entry. The value is passed as a primitive, so unlike the string-based
	 * wrappers it has no null case.
	 */
	public java.lang.String AutoTest_SetBatteryLevelOnCurrentConnectingWatch (int p0)
	{
		return n_AutoTest_SetBatteryLevelOnCurrentConnectingWatch (p0);
	}

	private native java.lang.String n_AutoTest_SetBatteryLevelOnCurrentConnectingWatch (int p0);


	/**
	 * The Ble wrappers below, and the culture wrappers after them, keep the same single-string
	 * shape and return the managed result directly.
	 */
	public java.lang.String AutoTest_BleStatus (java.lang.String p0)
	{
		return n_AutoTest_BleStatus (p0);
	}

	private native java.lang.String n_AutoTest_BleStatus (java.lang.String p0);


	public java.lang.String AutoTest_BleOff (java.lang.String p0)
	{
		return n_AutoTest_BleOff (p0);
	}

	private native java.lang.String n_AutoTest_BleOff (java.lang.String p0);


	public java.lang.String AutoTest_BleOn (java.lang.String p0)
	{
		return n_AutoTest_BleOn (p0);
	}

	private native java.lang.String n_AutoTest_BleOn (java.lang.String p0);


	public java.lang.String AutoTest_CultureInfo (java.lang.String p0)
	{
		return n_AutoTest_CultureInfo (p0);
	}

	private native java.lang.String n_AutoTest_CultureInfo (java.lang.String p0);


	public java.lang.String AutoTest_SetCultureInfo (java.lang.String p0)
	{
		return n_AutoTest_SetCultureInfo (p0);
	}

	private native java.lang.String n_AutoTest_SetCultureInfo (java.lang.String p0);


	/**
	 * Last entry of the exported list. A new exported method needs both a wrapper here and a line
	 * before the closing empty string in __md_methods.
	 */
	public java.lang.String AutoTest_SetNextCultureInfo (java.lang.String p0)
	{
		return n_AutoTest_SetNextCultureInfo (p0);
	}

	private native java.lang.String n_AutoTest_SetNextCultureInfo (java.lang.String p0);

	/**
	 * Created lazily on the first monodroidAddReference call, so it stays null for objects that
	 * never receive a reference. Each entry is a strong reference that keeps its Java object from
	 * being collected while it stays listed.
	 */
	private java.util.ArrayList refList;
	/**
	 * Appends without checking for duplicates, so adding the same object twice keeps two entries
	 * until the next clear.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Empties the list but keeps it allocated. Calling it before any reference was added does
	 * nothing, because refList is still null.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
