/*
 * Outline provider with the same shape as the navigation one: Android asks for a view's outline,
 * and the request is forwarded to managed code. The class is registered under its own managed
 * type, so the shape produced can differ even though the Java code is identical. The no-argument
 * constructor activates that managed type only when this exact class is instantiated.
 */
package elrorex;

public class PageContentViewOutlineProvider
	extends android.view.ViewOutlineProvider
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_getOutline:(Landroid/view/View;Landroid/graphics/Outline;)V:GetGetOutline_Landroid_view_View_Landroid_graphics_Outline_Handler\n" +
			"";
		// Registering this class under its own managed type name is what routes n_getOutline to
		// this provider's handler rather than to another provider's.
		mono.android.Runtime.register ("CASIO_UI_Kit.Droid.PageContentViewOutlineProvider, CASIO_UI_Kit.Droid", PageContentViewOutlineProvider.class, __md_methods);
	}


	public PageContentViewOutlineProvider ()
	{
		super ();
		if (getClass () == PageContentViewOutlineProvider.class)
			mono.android.TypeManager.Activate ("CASIO_UI_Kit.Droid.PageContentViewOutlineProvider, CASIO_UI_Kit.Droid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void getOutline (android.view.View view, android.graphics.Outline outline)
	{
		// Nothing is returned. Managed code has to set the shape directly on the passed Outline.
		n_getOutline (view, outline);
	}

	private native void n_getOutline (android.view.View view, android.graphics.Outline outline);

	/**
	 * Strong references kept on behalf of managed code, released when monodroidClearReferences
	 * clears the list.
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
		if (refList != null)
			refList.clear ();
	}
}
