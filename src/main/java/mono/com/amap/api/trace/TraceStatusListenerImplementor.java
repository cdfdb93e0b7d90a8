/*
 * Forwards the trace status callback to managed code: onTraceStatus hands its two lists and string
 * to a native method that the static block registers with the Mono runtime, and the constructor
 * activates the managed peer for exact instances.
 */
package mono.com.amap.api.trace;

public class TraceStatusListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.trace.TraceStatusListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onTraceStatus:(Ljava/util/List;Ljava/util/List;Ljava/lang/String;)V:GetOnTraceStatus_Ljava_util_List_Ljava_util_List_Ljava_lang_String_Handler:Com.Amap.Api.Trace.ITraceStatusListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Trace.ITraceStatusListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", TraceStatusListenerImplementor.class, __md_methods);
	}


	public TraceStatusListenerImplementor ()
	{
		if (getClass () == TraceStatusListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Trace.ITraceStatusListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onTraceStatus (java.util.List p0, java.util.List p1, java.lang.String p2)
	{
		n_onTraceStatus (p0, p1, p2);
	}

	private native void n_onTraceStatus (java.util.List p0, java.util.List p1, java.lang.String p2);

	private java.util.ArrayList refList;
	/**
	 * The list is created on first use and never replaced, so a later clear drops the held objects
	 * but keeps the same list; a null obj is simply stored.
	 */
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
