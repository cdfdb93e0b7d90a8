/*
 * Lets managed code act as the event logger's filter. isIncludeEventLog hands each log to a native
 * method and returns the managed answer unchanged. Registration happens at class load, and peer
 * activation happens in the no-argument constructor.
 */
package beltelor;

public class CasioEventLoggerAndroid_NativeEventLogFilter
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.dradania.eventlogger.CasioEventLogger.EventLogFilter
{
	public static final String __md_methods = 
			"n_isIncludeEventLog:(Lcom/dradania/eventlogger/CasioEventLog;)Z:GetIsIncludeEventLog_Lcom_dradania_eventlogger_CasioEventLog_Handler:Com.Casio.Eventlogger.CasioEventLogger/IEventLogFilterInvoker, CasioEventLoggerBindingLibrary.Droid\n" +
			"";
	static {
		mono.android.Runtime.register ("CasioEventLogger.Droid.CasioEventLoggerAndroid+NativeEventLogFilter, CasioEventLogger.Droid", CasioEventLoggerAndroid_NativeEventLogFilter.class, __md_methods);
	}

	public CasioEventLoggerAndroid_NativeEventLogFilter ()
	{
		super ();
		if (getClass () == CasioEventLoggerAndroid_NativeEventLogFilter.class)
			mono.android.TypeManager.Activate ("CasioEventLogger.Droid.CasioEventLoggerAndroid+NativeEventLogFilter, CasioEventLogger.Droid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public boolean isIncludeEventLog (com.dradania.eventlogger.CasioEventLog log)
	{
		// No default is applied here, so every inclusion decision rests entirely on the managed
		// implementation's boolean.
		return n_isIncludeEventLog (log);
	}

	private native boolean n_isIncludeEventLog (com.dradania.eventlogger.CasioEventLog log);

	/**
	 * This is the same lazily created keep-alive list as in the logger peer. Clearing it drops the
	 * held objects but keeps the list.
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
		if (refList != null)
			refList.clear ();
	}
}
