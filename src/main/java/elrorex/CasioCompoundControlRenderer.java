/*
 * Renderer peer for a compound control that extends the managed view renderer base. It overrides
 * only onTouchEvent, forwarding it to a native method bound at class load. The three constructors
 * mirror Android's view constructors and activate a managed peer with matching parameter types.
 */
package elrorex;

public class CasioCompoundControlRenderer
	extends crc643f46942d9dd1fff9.ViewRenderer_2
	implements
		mono.android.IGCUserPeer
{
	/**
	 * Only onTouchEvent is registered, so other view callbacks keep the base renderer's behaviour.
	 */
	public static final String __md_methods = 
			"n_onTouchEvent:(Landroid/view/MotionEvent;)Z:GetOnTouchEvent_Landroid_view_MotionEvent_Handler\n" +
			"";
	static {
		mono.android.Runtime.register ("CASIO_UI_Kit.Droid.CasioCompoundControlRenderer, CASIO_UI_Kit.Droid", CasioCompoundControlRenderer.class, __md_methods);
	}

	public CasioCompoundControlRenderer (android.content.Context context)
	{
		super (context);
		// Java subclasses skip this step and activate in their own constructors, under their own
		// managed type name.
		if (getClass () == CasioCompoundControlRenderer.class)
			mono.android.TypeManager.Activate ("CASIO_UI_Kit.Droid.CasioCompoundControlRenderer, CASIO_UI_Kit.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}

	public CasioCompoundControlRenderer (android.content.Context context, android.util.AttributeSet set)
	{
		super (context, set);
		if (getClass () == CasioCompoundControlRenderer.class)
			mono.android.TypeManager.Activate ("CASIO_UI_Kit.Droid.CasioCompoundControlRenderer, CASIO_UI_Kit.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, set });
	}

	public CasioCompoundControlRenderer (android.content.Context context, android.util.AttributeSet set, int defStyle)
	{
		super (context, set, defStyle);
		if (getClass () == CasioCompoundControlRenderer.class)
			mono.android.TypeManager.Activate ("CASIO_UI_Kit.Droid.CasioCompoundControlRenderer, CASIO_UI_Kit.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, set, defStyle });
	}


	@Override
	public boolean onTouchEvent (android.view.MotionEvent event)
	{
		// Returning true consumes the event. Returning false for a down event means Android does
		// not deliver the rest of that gesture to this view.
		return n_onTouchEvent (event);
	}

	private native boolean n_onTouchEvent (android.view.MotionEvent event);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The keep-alive list for managed references is created on first use.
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
