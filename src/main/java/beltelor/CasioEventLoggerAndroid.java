/*
 * Bridges the event logger library's add, export-to-zip and load-log callbacks from Java into a
 * managed object. Each listener method passes its argument unchanged to a private native method,
 * and the static initializer binds those native methods to their managed implementations. The
 * constructor links each new Java instance to its managed peer. The reference list holds Java
 * objects for the managed side. Registration runs at class load, so the native methods are bound
 * before any callback can arrive.
 */
package beltelor;

public class CasioEventLoggerAndroid
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.dradania.eventlogger.CasioEventLogger.OnAddEventLogListener,
		com.dradania.eventlogger.CasioEventLogger.OnExportToZipListener,
		com.dradania.eventlogger.CasioEventLogger.OnLoadLogListener
{
	/**
	 * Each newline-terminated entry gives a native method name, its JNI signature, the managed
	 * handler getter that supplies its body and, for interface methods, the invoker type and
	 * assembly. The final empty string only closes the concatenation.
	 */
	public static final String __md_methods = 
			"n_onAdd:(Lcom/dradania/eventlogger/CasioEventLog;)V:GetOnAdd_Lcom_dradania_eventlogger_CasioEventLog_Handler:Com.Casio.Eventlogger.CasioEventLogger/IOnAddEventLogListenerInvoker, CasioEventLoggerBindingLibrary.Droid\n" +
			"n_onAddError:(Lcom/dradania/eventlogger/CasioEventLogger$CasioEventLoggerError;)V:GetOnAddError_Lcom_dradania_eventlogger_CasioEventLogger_CasioEventLoggerError_Handler:Com.Casio.Eventlogger.CasioEventLogger/IOnAddEventLogListenerInvoker, CasioEventLoggerBindingLibrary.Droid\n" +
			"n_onExportError:(Lcom/dradania/eventlogger/CasioEventLogger$CasioEventLoggerError;)V:GetOnExportError_Lcom_dradania_eventlogger_CasioEventLogger_CasioEventLoggerError_Handler:Com.Casio.Eventlogger.CasioEventLogger/IOnExportToZipListenerInvoker, CasioEventLoggerBindingLibrary.Droid\n" +
			"n_onFinish:(Ljava/io/File;)V:GetOnFinish_Ljava_io_File_Handler:Com.Casio.Eventlogger.CasioEventLogger/IOnExportToZipListenerInvoker, CasioEventLoggerBindingLibrary.Droid\n" +
			"n_onLoad:(Ljava/lang/String;)V:GetOnLoad_Ljava_lang_String_Handler:Com.Casio.Eventlogger.CasioEventLogger/IOnLoadLogListenerInvoker, CasioEventLoggerBindingLibrary.Droid\n" +
			"n_onLoadError:(Lcom/dradania/eventlogger/CasioEventLogger$CasioEventLoggerError;)V:GetOnLoadError_Lcom_dradania_eventlogger_CasioEventLogger_CasioEventLoggerError_Handler:Com.Casio.Eventlogger.CasioEventLogger/IOnLoadLogListenerInvoker, CasioEventLoggerBindingLibrary.Droid\n" +
			"";
	static {
		// Runs once when the class loads, so every native method below is bound before any
		// instance exists.
		mono.android.Runtime.register ("CasioEventLogger.Droid.CasioEventLoggerAndroid, CasioEventLogger.Droid", CasioEventLoggerAndroid.class, __md_methods);
	}

	public CasioEventLoggerAndroid ()
	{
		super ();
		// The managed peer is activated here only when the object's class is exactly this one. A
		// Java subclass skips this step and performs activation in its own constructor, under its
		// own type name.
		if (getClass () == CasioEventLoggerAndroid.class)
			mono.android.TypeManager.Activate ("CasioEventLogger.Droid.CasioEventLoggerAndroid, CasioEventLogger.Droid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onAdd (com.dradania.eventlogger.CasioEventLog log)
	{
		// The log object is forwarded without checks, so a null reaches the managed handler
		// unchanged.
		n_onAdd (log);
	}

	private native void n_onAdd (com.dradania.eventlogger.CasioEventLog log);


	@Override
	public void onAddError (com.dradania.eventlogger.CasioEventLogger.CasioEventLoggerError error)
	{
		n_onAddError (error);
	}

	private native void n_onAddError (com.dradania.eventlogger.CasioEventLogger.CasioEventLoggerError error);


	@Override
	public void onExportError (com.dradania.eventlogger.CasioEventLogger.CasioEventLoggerError error)
	{
		n_onExportError (error);
	}

	private native void n_onExportError (com.dradania.eventlogger.CasioEventLogger.CasioEventLoggerError error);


	@Override
	public void onFinish (java.io.File file)
	{
		n_onFinish (file);
	}

	private native void n_onFinish (java.io.File file);


	@Override
	public void onLoad (java.lang.String log)
	{
		n_onLoad (log);
	}

	private native void n_onLoad (java.lang.String log);


	@Override
	public void onLoadError (com.dradania.eventlogger.CasioEventLogger.CasioEventLoggerError error)
	{
		n_onLoadError (error);
	}

	private native void n_onLoadError (com.dradania.eventlogger.CasioEventLogger.CasioEventLoggerError error);

	/**
	 * Holds Java objects strongly on behalf of the managed runtime. It is created lazily on the
	 * first add, so instances that never receive a reference allocate no list.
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
		// Clearing keeps the list allocated for reuse. If nothing was ever added, the call does
		// nothing.
		if (refList != null)
			refList.clear ();
	}
}
