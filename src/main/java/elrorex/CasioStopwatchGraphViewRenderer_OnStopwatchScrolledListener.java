/*
 * Listener that receives the list-scroll callback of the interface it implements and hands the
 * flag straight to managed code. It does this through a native method that is registered when the
 * class loads. The no-argument constructor activates the managed peer with an empty argument list.
 */
package elrorex;

public class CasioStopwatchGraphViewRenderer_OnStopwatchScrolledListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiostopwatchgraph.CasioStopwatchGraphListLayout.IOnStopwatchListScrolledListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onListScrolled:(Z)V:GetOnListScrolled_ZHandler:Com.Casio.Casiostopwatchgraph.CasioStopwatchGraphListLayout/IOnStopwatchListScrolledListenerInvoker, CASIO_STOPWATCH_GRAPH_Binding.Droid\n" +
			"";
		// The single entry links onListScrolled's boolean-to-void signature to a managed handler
		// and its interface invoker, so that n_onListScrolled resolves to managed code.
		mono.android.Runtime.register ("CASIO_UI_Kit.Droid.CasioStopwatchGraphViewRenderer+OnStopwatchScrolledListener, CASIO_UI_Kit.Droid", CasioStopwatchGraphViewRenderer_OnStopwatchScrolledListener.class, __md_methods);
	}


	public CasioStopwatchGraphViewRenderer_OnStopwatchScrolledListener ()
	{
		super ();
		if (getClass () == CasioStopwatchGraphViewRenderer_OnStopwatchScrolledListener.class)
			mono.android.TypeManager.Activate ("CASIO_UI_Kit.Droid.CasioStopwatchGraphViewRenderer+OnStopwatchScrolledListener, CASIO_UI_Kit.Droid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onListScrolled (boolean scrolled)
	{
		// There is no Java-side logic. The flag is passed on unchanged, and what a scroll means is
		// decided by the managed handler.
		n_onListScrolled (scrolled);
	}

	private native void n_onListScrolled (boolean scrolled);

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
