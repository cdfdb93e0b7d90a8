/*
 * Java-side peer for a managed view renderer. Loading the class registers it with the Mono runtime
 * under a managed type name. Each constructor runs the matching superclass constructor and then
 * asks the runtime to build the managed object. No view methods are overridden here, so behaviour
 * comes from ViewRenderer_2 and the managed peer.
 */
package elrorex;

public class CasioStopwatchGraphViewRenderer
	extends crc643f46942d9dd1fff9.ViewRenderer_2
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// Runs once, when the class loads. The method list is empty, so only the mapping between
		// the Java class and the managed type is registered.
		mono.android.Runtime.register ("CASIO_UI_Kit.Droid.CasioStopwatchGraphViewRenderer, CASIO_UI_Kit.Droid", CasioStopwatchGraphViewRenderer.class, __md_methods);
	}


	public CasioStopwatchGraphViewRenderer (android.content.Context context)
	{
		super (context);
		// Only an exact instance activates here. A subclass skips this step so that its own
		// constructor can activate its own managed type, which avoids creating two peers.
		if (getClass () == CasioStopwatchGraphViewRenderer.class)
			mono.android.TypeManager.Activate ("CASIO_UI_Kit.Droid.CasioStopwatchGraphViewRenderer, CASIO_UI_Kit.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public CasioStopwatchGraphViewRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == CasioStopwatchGraphViewRenderer.class)
			mono.android.TypeManager.Activate ("CASIO_UI_Kit.Droid.CasioStopwatchGraphViewRenderer, CASIO_UI_Kit.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public CasioStopwatchGraphViewRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		if (getClass () == CasioStopwatchGraphViewRenderer.class)
			mono.android.TypeManager.Activate ("CASIO_UI_Kit.Droid.CasioStopwatchGraphViewRenderer, CASIO_UI_Kit.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}

	/**
	 * Created lazily on the first monodroidAddReference call. It holds strong references, so the
	 * Java garbage collector keeps those objects alive for as long as this peer lives.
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
		// The null check covers a peer that never received a reference. Clearing keeps the list
		// object for later additions.
		if (refList != null)
			refList.clear ();
	}
}
