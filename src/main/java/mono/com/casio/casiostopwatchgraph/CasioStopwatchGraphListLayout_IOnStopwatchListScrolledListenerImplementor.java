/*
 * Forwards a Java scroll-listener callback into a managed .NET peer on the Mono runtime. The
 * static block registers this class's native method table once per class load. The constructor
 * creates the matching managed object. onListScrolled hands its boolean straight to a native
 * method the runtime has bound to managed code.
 */
package mono.com.casio.casiostopwatchgraph;

import com.dradania.casiostopwatchgraph.CasioStopwatchGraphListLayout;

import mono.android.IGCUserPeer;

public class CasioStopwatchGraphListLayout_IOnStopwatchListScrolledListenerImplementor
	implements
		IGCUserPeer,
		CasioStopwatchGraphListLayout.IOnStopwatchListScrolledListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-ended entry gives the native method, its JNI signature, the managed handler
		// getter and the invoker type; (Z)V means one boolean argument and no return value.
		__md_methods = 
			"n_onListScrolled:(Z)V:GetOnListScrolled_ZHandler:Com.Casio.Casiostopwatchgraph.CasioStopwatchGraphListLayout/IOnStopwatchListScrolledListenerInvoker, CASIO_STOPWATCH_GRAPH_Binding.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiostopwatchgraph.CasioStopwatchGraphListLayout+IOnStopwatchListScrolledListenerImplementor, CASIO_STOPWATCH_GRAPH_Binding.Droid", CasioStopwatchGraphListLayout_IOnStopwatchListScrolledListenerImplementor.class, __md_methods);
	}


	public CasioStopwatchGraphListLayout_IOnStopwatchListScrolledListenerImplementor ()
	{
		super ();
		// The exact-class check leaves activation to a subclass's own constructor, so no second
		// managed peer is created.
		if (getClass () == CasioStopwatchGraphListLayout_IOnStopwatchListScrolledListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiostopwatchgraph.CasioStopwatchGraphListLayout+IOnStopwatchListScrolledListenerImplementor, CASIO_STOPWATCH_GRAPH_Binding.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onListScrolled (boolean p0)
	{
		n_onListScrolled (p0);
	}

	private native void n_onListScrolled (boolean p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created only on the first added reference.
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
