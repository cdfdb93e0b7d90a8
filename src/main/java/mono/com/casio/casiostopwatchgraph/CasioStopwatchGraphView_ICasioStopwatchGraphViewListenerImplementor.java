/*
 * Passes two Java graph-view callbacks to a managed .NET peer through the Mono runtime. The static
 * block registers the native method table when the class loads, and the constructor activates the
 * managed counterpart. onScroll and onUpdateGraph each call their native twin with unchanged
 * arguments. The reference list pins Java objects the managed side still needs until the runtime
 * clears it.
 */
package mono.com.casio.casiostopwatchgraph;

import com.dradania.casiostopwatchgraph.CasioStopwatchGraphView;

import mono.android.IGCUserPeer;

public class CasioStopwatchGraphView_ICasioStopwatchGraphViewListenerImplementor
	implements
		IGCUserPeer,
		CasioStopwatchGraphView.ICasioStopwatchGraphViewListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// In the JNI signatures, (FZZ)V takes a float and two booleans, and ()V takes nothing;
		// both return void.
		__md_methods = 
			"n_onScroll:(FZZ)V:GetOnScroll_FZZHandler:Com.Casio.Casiostopwatchgraph.CasioStopwatchGraphView/ICasioStopwatchGraphViewListenerInvoker, CASIO_STOPWATCH_GRAPH_Binding.Droid\n" +
			"n_onUpdateGraph:()V:GetOnUpdateGraphHandler:Com.Casio.Casiostopwatchgraph.CasioStopwatchGraphView/ICasioStopwatchGraphViewListenerInvoker, CASIO_STOPWATCH_GRAPH_Binding.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiostopwatchgraph.CasioStopwatchGraphView+ICasioStopwatchGraphViewListenerImplementor, CASIO_STOPWATCH_GRAPH_Binding.Droid", CasioStopwatchGraphView_ICasioStopwatchGraphViewListenerImplementor.class, __md_methods);
	}


	public CasioStopwatchGraphView_ICasioStopwatchGraphViewListenerImplementor ()
	{
		super ();
		// A subclass skips activation here because its own constructor activates its own managed
		// type.
		if (getClass () == CasioStopwatchGraphView_ICasioStopwatchGraphViewListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiostopwatchgraph.CasioStopwatchGraphView+ICasioStopwatchGraphViewListenerImplementor, CASIO_STOPWATCH_GRAPH_Binding.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onScroll (float p0, boolean p1, boolean p2)
	{
		n_onScroll (p0, p1, p2);
	}

	private native void n_onScroll (float p0, boolean p1, boolean p2);


	public void onUpdateGraph ()
	{
		n_onUpdateGraph ();
	}

	private native void n_onUpdateGraph ();

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is allocated lazily, so a peer that never receives a reference holds no list.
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
