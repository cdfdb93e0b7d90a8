/*
 * Bridges the trace listener interface to managed code. Each of its three callbacks passes its
 * arguments unchanged to a private native method. The static block binds those methods by
 * registering a method table with the Mono runtime before any instance exists. The constructor
 * then activates the matching managed type, and the reference list lets the runtime keep objects
 * reachable from this peer.
 */
package mono.com.amap.api.trace;

public class TraceListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.trace.TraceListener
{
	public static final String __md_methods;
	static {
		// Each entry is name, JNI descriptor, handler and managed type, separated by colons; for
		// example (ILjava/util/List;II)V means int, List, int, int returning void.
		__md_methods = 
			"n_onFinished:(ILjava/util/List;II)V:GetOnFinished_ILjava_util_List_IIHandler:Com.Amap.Api.Trace.ITraceListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onRequestFailed:(ILjava/lang/String;)V:GetOnRequestFailed_ILjava_lang_String_Handler:Com.Amap.Api.Trace.ITraceListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onTraceProcessing:(IILjava/util/List;)V:GetOnTraceProcessing_IILjava_util_List_Handler:Com.Amap.Api.Trace.ITraceListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Trace.ITraceListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", TraceListenerImplementor.class, __md_methods);
	}


	public TraceListenerImplementor ()
	{
		// Only an exact instance activates here, so a subclass is not activated under this type
		// name.
		if (getClass () == TraceListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Trace.ITraceListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onFinished (int p0, java.util.List p1, int p2, int p3)
	{
		n_onFinished (p0, p1, p2, p3);
	}

	private native void n_onFinished (int p0, java.util.List p1, int p2, int p3);


	public void onRequestFailed (int p0, java.lang.String p1)
	{
		n_onRequestFailed (p0, p1);
	}

	private native void n_onRequestFailed (int p0, java.lang.String p1);


	public void onTraceProcessing (int p0, int p1, java.util.List p2)
	{
		n_onTraceProcessing (p0, p1, p2);
	}

	private native void n_onTraceProcessing (int p0, int p1, java.util.List p2);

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
