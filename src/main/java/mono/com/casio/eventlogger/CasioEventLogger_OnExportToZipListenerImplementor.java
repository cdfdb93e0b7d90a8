/*
 * Carries a Java zip-export listener's results into a managed .NET peer through the Mono runtime.
 * The export either finishes with a File or reports an error object. The class registers the two
 * native bindings when it loads and activates its managed counterpart in the constructor. Each
 * callback passes its argument straight to a native method, and the reference list pins Java
 * objects for the managed side.
 */
package mono.com.casio.eventlogger;

import com.dradania.eventlogger.CasioEventLogger;

import mono.android.IGCUserPeer;

public class CasioEventLogger_OnExportToZipListenerImplementor
	implements
		IGCUserPeer,
		CasioEventLogger.OnExportToZipListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The entries bind onExportError to the nested error type and onFinish to java.io.File;
		// both return void.
		__md_methods = 
			"n_onExportError:(Lcom/dradania/eventlogger/CasioEventLogger$CasioEventLoggerError;)V:GetOnExportError_Lcom_dradania_eventlogger_CasioEventLogger_CasioEventLoggerError_Handler:Com.Casio.Eventlogger.CasioEventLogger/IOnExportToZipListenerInvoker, CasioEventLoggerBindingLibrary.Droid\n" +
			"n_onFinish:(Ljava/io/File;)V:GetOnFinish_Ljava_io_File_Handler:Com.Casio.Eventlogger.CasioEventLogger/IOnExportToZipListenerInvoker, CasioEventLoggerBindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Eventlogger.CasioEventLogger+IOnExportToZipListenerImplementor, CasioEventLoggerBindingLibrary.Droid", CasioEventLogger_OnExportToZipListenerImplementor.class, __md_methods);
	}


	public CasioEventLogger_OnExportToZipListenerImplementor ()
	{
		super ();
		if (getClass () == CasioEventLogger_OnExportToZipListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Eventlogger.CasioEventLogger+IOnExportToZipListenerImplementor, CasioEventLoggerBindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onExportError (com.dradania.eventlogger.CasioEventLogger.CasioEventLoggerError p0)
	{
		n_onExportError (p0);
	}

	private native void n_onExportError (com.dradania.eventlogger.CasioEventLogger.CasioEventLoggerError p0);


	/**
	 * The File received here is passed to managed code unchanged.
	 */
	public void onFinish (java.io.File p0)
	{
		n_onFinish (p0);
	}

	private native void n_onFinish (java.io.File p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing keeps the list for reuse rather than discarding it; a null list means no
		// reference was ever added.
		if (refList != null)
			refList.clear ();
	}
}
