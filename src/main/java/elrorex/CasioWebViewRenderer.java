/*
 * Java-side peer for a managed web view renderer that extends WebViewRenderer. The static block
 * registers the class with the Mono runtime. Each of the three constructors activates the managed
 * counterpart, but only when this exact class is being built. The reference list holds objects
 * that managed code asks to keep reachable from Java.
 */
package elrorex;

public class CasioWebViewRenderer
	extends crc643f46942d9dd1fff9.WebViewRenderer
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// The method list is empty, so only the class-to-type mapping is recorded and nothing here
		// is routed to managed code.
		mono.android.Runtime.register ("CASIO_UI_Kit.Droid.CasioWebViewRenderer, CASIO_UI_Kit.Droid", CasioWebViewRenderer.class, __md_methods);
	}


	public CasioWebViewRenderer (android.content.Context context)
	{
		super (context);
		// The constructor signature string given to Activate has to match the managed
		// constructor's parameter types, here a single Context.
		if (getClass () == CasioWebViewRenderer.class)
			mono.android.TypeManager.Activate ("CASIO_UI_Kit.Droid.CasioWebViewRenderer, CASIO_UI_Kit.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public CasioWebViewRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == CasioWebViewRenderer.class)
			mono.android.TypeManager.Activate ("CASIO_UI_Kit.Droid.CasioWebViewRenderer, CASIO_UI_Kit.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public CasioWebViewRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		if (getClass () == CasioWebViewRenderer.class)
			mono.android.TypeManager.Activate ("CASIO_UI_Kit.Droid.CasioWebViewRenderer, CASIO_UI_Kit.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}

	/**
	 * Null until the first reference is added. Anything in it stays reachable until
	 * monodroidClearReferences runs.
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
		// If no reference was ever added, this does nothing.
		if (refList != null)
			refList.clear ();
	}
}
