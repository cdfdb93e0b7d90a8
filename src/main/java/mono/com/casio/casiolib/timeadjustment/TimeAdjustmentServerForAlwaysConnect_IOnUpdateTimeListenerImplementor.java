/*
 * Java peer that receives three time-update callbacks and hands each one to its own native method
 * implemented in managed code. The static block registers all three native methods against a
 * single invoker type when the class loads. The constructor binds the managed counterpart. Each
 * public method forwards its arguments unchanged, including the UpdateTimeResult object, which is
 * passed across as a Java reference.
 */
package mono.com.casio.casiolib.timeadjustment;

public class TimeAdjustmentServerForAlwaysConnect_IOnUpdateTimeListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect.IOnUpdateTimeListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// There is one entry per native method: (ZZ)V takes two booleans, ()V takes none, and the
		// third takes a boolean and an UpdateTimeResult, whose nested class is written with '$' in
		// JNI form. A handler name or signature that no longer matches its native declaration
		// breaks the linking for that method.
		__md_methods = 
			"n_onModifiedWatchStatus:(ZZ)V:GetOnModifiedWatchStatus_ZZHandler:Com.Casio.Casiolib.Timeadjustment.TimeAdjustmentServerForAlwaysConnect/IOnUpdateTimeListenerInvoker, BindingLibrary.Droid\n" +
			"n_onReadWatchConditionAfterUpdateTime:()V:GetOnReadWatchConditionAfterUpdateTimeHandler:Com.Casio.Casiolib.Timeadjustment.TimeAdjustmentServerForAlwaysConnect/IOnUpdateTimeListenerInvoker, BindingLibrary.Droid\n" +
			"n_onUpdateTime:(ZLcom/dradania/casiolib/timeadjustment/TimeAdjustmentServerForAlwaysConnect$UpdateTimeResult;)V:GetOnUpdateTime_ZLcom_dradania_casiolib_timeadjustment_TimeAdjustmentServerForAlwaysConnect_UpdateTimeResult_Handler:Com.Casio.Casiolib.Timeadjustment.TimeAdjustmentServerForAlwaysConnect/IOnUpdateTimeListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Timeadjustment.TimeAdjustmentServerForAlwaysConnect+IOnUpdateTimeListenerImplementor, BindingLibrary.Droid", TimeAdjustmentServerForAlwaysConnect_IOnUpdateTimeListenerImplementor.class, __md_methods);
	}


	public TimeAdjustmentServerForAlwaysConnect_IOnUpdateTimeListenerImplementor ()
	{
		super ();
		// The managed object is activated only for an exact instance of this class, with an empty
		// constructor signature and no arguments, to match the no-argument Java constructor.
		if (getClass () == TimeAdjustmentServerForAlwaysConnect_IOnUpdateTimeListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Timeadjustment.TimeAdjustmentServerForAlwaysConnect+IOnUpdateTimeListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onModifiedWatchStatus (boolean p0, boolean p1)
	{
		n_onModifiedWatchStatus (p0, p1);
	}

	private native void n_onModifiedWatchStatus (boolean p0, boolean p1);


	public void onReadWatchConditionAfterUpdateTime ()
	{
		n_onReadWatchConditionAfterUpdateTime ();
	}

	private native void n_onReadWatchConditionAfterUpdateTime ();


	/**
	 * The result object is passed to the managed side as it is, with no check for null or copying
	 * here.
	 */
	public void onUpdateTime (boolean p0, com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect.UpdateTimeResult p1)
	{
		n_onUpdateTime (p0, p1);
	}

	private native void n_onUpdateTime (boolean p0, com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect.UpdateTimeResult p1);

	/**
	 * Holds Java references for the managed peer. The list is allocated on the first
	 * monodroidAddReference call, and monodroidClearReferences does nothing if no add has happened
	 * yet.
	 */
	private java.util.ArrayList refList;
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
