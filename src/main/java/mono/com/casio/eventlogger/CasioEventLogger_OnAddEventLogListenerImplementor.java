/*
 * Relays a Java event-log listener's two outcomes, a log added or an add error, to a managed .NET
 * implementation via the Mono runtime. The static block registers both native methods once per
 * class load. The constructor builds the managed peer only for an exact instance of this class.
 * Each public callback passes its object argument unchanged to the native method the runtime
 * routes to managed code.
 */
package mono.com.casio.eventlogger;

import com.dradania.eventlogger.CasioEventLogger;

import mono.android.IGCUserPeer;

public class CasioEventLogger_OnAddEventLogListenerImplementor
	implements
		IGCUserPeer,
		CasioEventLogger.OnAddEventLogListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// An L...; signature names an object parameter, and $ marks a nested class, here the error
		// type inside the logger.
		__md_methods = 
			"n_onAdd:(Lcom/dradania/eventlogger/CasioEventLog;)V:GetOnAdd_Lcom_dradania_eventlogger_CasioEventLog_Handler:Com.Casio.Eventlogger.CasioEventLogger/IOnAddEventLogListenerInvoker, CasioEventLoggerBindingLibrary.Droid\n" +
			"n_onAddError:(Lcom/dradania/eventlogger/CasioEventLogger$CasioEventLoggerError;)V:GetOnAddError_Lcom_dradania_eventlogger_CasioEventLogger_CasioEventLoggerError_Handler:Com.Casio.Eventlogger.CasioEventLogger/IOnAddEventLogListenerInvoker, CasioEventLoggerBindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Eventlogger.CasioEventLogger+IOnAddEventLogListenerImplementor, CasioEventLoggerBindingLibrary.Droid", CasioEventLogger_OnAddEventLogListenerImplementor.class, __md_methods);
	}


	public CasioEventLogger_OnAddEventLogListenerImplementor ()
	{
		super ();
		// The exact-class test keeps a subclass from activating the managed type a second time.
		if (getClass () == CasioEventLogger_OnAddEventLogListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Eventlogger.CasioEventLogger+IOnAddEventLogListenerImplementor, CasioEventLoggerBindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onAdd (com.dradania.eventlogger.CasioEventLog p0)
	{
		n_onAdd (p0);
	}

	private native void n_onAdd (com.dradania.eventlogger.CasioEventLog p0);


	public void onAddError (com.dradania.eventlogger.CasioEventLogger.CasioEventLoggerError p0)
	{
		n_onAddError (p0);
	}

	private native void n_onAddError (com.dradania.eventlogger.CasioEventLogger.CasioEventLoggerError p0);

	/**
	 * This list keeps Java objects reachable while managed code still refers to them, and
	 * monodroidClearReferences empties it.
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
