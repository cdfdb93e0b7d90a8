/*
 * Routes a Java log-loading listener to a managed .NET implementation via the Mono runtime. A
 * successful load delivers a String, and a failure delivers the nested error object. The static
 * initializer registers both native methods for this class. The constructor activates the managed
 * peer, and each callback forwards its argument directly to its native counterpart.
 */
package mono.com.casio.eventlogger;

import com.dradania.eventlogger.CasioEventLogger;

import mono.android.IGCUserPeer;

public class CasioEventLogger_OnLoadLogListenerImplementor
	implements
		IGCUserPeer,
		CasioEventLogger.OnLoadLogListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// onLoad binds with signature (Ljava/lang/String;)V, and onLoadError binds with the nested
		// error type; each entry ends in a newline.
		__md_methods = 
			"n_onLoad:(Ljava/lang/String;)V:GetOnLoad_Ljava_lang_String_Handler:Com.Casio.Eventlogger.CasioEventLogger/IOnLoadLogListenerInvoker, CasioEventLoggerBindingLibrary.Droid\n" +
			"n_onLoadError:(Lcom/dradania/eventlogger/CasioEventLogger$CasioEventLoggerError;)V:GetOnLoadError_Lcom_dradania_eventlogger_CasioEventLogger_CasioEventLoggerError_Handler:Com.Casio.Eventlogger.CasioEventLogger/IOnLoadLogListenerInvoker, CasioEventLoggerBindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Eventlogger.CasioEventLogger+IOnLoadLogListenerImplementor, CasioEventLoggerBindingLibrary.Droid", CasioEventLogger_OnLoadLogListenerImplementor.class, __md_methods);
	}


	public CasioEventLogger_OnLoadLogListenerImplementor ()
	{
		super ();
		// A subclass bypasses this so that only one managed peer exists per instance.
		if (getClass () == CasioEventLogger_OnLoadLogListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Eventlogger.CasioEventLogger+IOnLoadLogListenerImplementor, CasioEventLoggerBindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onLoad (java.lang.String p0)
	{
		n_onLoad (p0);
	}

	private native void n_onLoad (java.lang.String p0);


	public void onLoadError (com.dradania.eventlogger.CasioEventLogger.CasioEventLoggerError p0)
	{
		n_onLoadError (p0);
	}

	private native void n_onLoadError (com.dradania.eventlogger.CasioEventLogger.CasioEventLoggerError p0);

	/**
	 * The list holds Java objects alive for the managed side until monodroidClearReferences
	 * empties it.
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
