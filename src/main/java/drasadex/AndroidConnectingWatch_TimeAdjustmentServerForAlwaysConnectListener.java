/*
 * Bridges three time-adjustment callbacks from Java into managed code running under the Mono
 * Android runtime. Loading the class registers its native methods with the runtime, and
 * construction activates the managed peer. Each listener method hands its arguments unchanged to a
 * native method that the managed side implements.
 */
package drasadex;

public class AndroidConnectingWatch_TimeAdjustmentServerForAlwaysConnectListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect.IOnUpdateTimeListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-terminated entry gives the native method, its JNI signature, the managed
		// handler getter, then the invoker type and assembly; (ZZ)V, for example, means two
		// booleans in and void out, which matches onModifiedWatchStatus.
		__md_methods = 
			"n_onModifiedWatchStatus:(ZZ)V:GetOnModifiedWatchStatus_ZZHandler:Com.Casio.Casiolib.Timeadjustment.TimeAdjustmentServerForAlwaysConnect/IOnUpdateTimeListenerInvoker, BindingLibrary.Droid\n" +
			"n_onReadWatchConditionAfterUpdateTime:()V:GetOnReadWatchConditionAfterUpdateTimeHandler:Com.Casio.Casiolib.Timeadjustment.TimeAdjustmentServerForAlwaysConnect/IOnUpdateTimeListenerInvoker, BindingLibrary.Droid\n" +
			"n_onUpdateTime:(ZLcom/dradania/casiolib/timeadjustment/TimeAdjustmentServerForAlwaysConnect$UpdateTimeResult;)V:GetOnUpdateTime_ZLcom_dradania_casiolib_timeadjustment_TimeAdjustmentServerForAlwaysConnect_UpdateTimeResult_Handler:Com.Casio.Casiolib.Timeadjustment.TimeAdjustmentServerForAlwaysConnect/IOnUpdateTimeListenerInvoker, BindingLibrary.Droid\n" +
			"";
		// This runs once, at class initialization, so the native methods below are bound before
		// any callback can reach them.
		mono.android.Runtime.register ("CASIO_Lib.Droid.AndroidConnectingWatch+TimeAdjustmentServerForAlwaysConnectListener, CASIO_Lib.Droid", AndroidConnectingWatch_TimeAdjustmentServerForAlwaysConnectListener.class, __md_methods);
	}


	public AndroidConnectingWatch_TimeAdjustmentServerForAlwaysConnectListener ()
	{
		super ();
		// Activation is skipped for subclass instances, so only exact instances of this class get
		// a managed peer here; the empty signature string selects the managed constructor that
		// takes no arguments.
		if (this.getClass () == AndroidConnectingWatch_TimeAdjustmentServerForAlwaysConnectListener.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidConnectingWatch+TimeAdjustmentServerForAlwaysConnectListener, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onModifiedWatchStatus (boolean firstStatus, boolean secondStatus)
	{
		// Java does no work here; both flags reach the managed handler as passed.
		n_onModifiedWatchStatus (firstStatus, secondStatus);
	}

	private native void n_onModifiedWatchStatus (boolean firstStatus, boolean secondStatus);


	@Override
	public void onReadWatchConditionAfterUpdateTime ()
	{
		n_onReadWatchConditionAfterUpdateTime ();
	}

	private native void n_onReadWatchConditionAfterUpdateTime ();


	@Override
	public void onUpdateTime (boolean success, com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect.UpdateTimeResult result)
	{
		n_onUpdateTime (success, result);
	}

	private native void n_onUpdateTime (boolean success, com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect.UpdateTimeResult result);

	/**
	 * The list is created lazily on the first added reference, so it stays null until then, and
	 * both methods below check for that.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		// Clearing empties the list but keeps it allocated for reuse; before any addition this
		// does nothing.
		if (refList != null)
			refList.clear ();
	}
}
