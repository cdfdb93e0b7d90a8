/*
 * Outline provider whose getOutline is carried out entirely by managed code. Android calls
 * getOutline to fill in the Outline that it uses for a view's shadow and clipping. The Java method
 * passes the view and the Outline to a native method registered at class load. The managed side
 * has to set the shape on that same Outline object, because the return type is void.
 */
package elrorex;

public class NavigationLayoutOutlineProvider
	extends android.view.ViewOutlineProvider
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_getOutline:(Landroid/view/View;Landroid/graphics/Outline;)V:GetGetOutline_Landroid_view_View_Landroid_graphics_Outline_Handler\n" +
			"";
		// The one entry registers n_getOutline as the override of the ViewOutlineProvider method.
		mono.android.Runtime.register ("CASIO_UI_Kit.Droid.NavigationLayoutOutlineProvider, CASIO_UI_Kit.Droid", NavigationLayoutOutlineProvider.class, __md_methods);
	}


	public NavigationLayoutOutlineProvider ()
	{
		super ();
		if (getClass () == NavigationLayoutOutlineProvider.class)
			mono.android.TypeManager.Activate ("CASIO_UI_Kit.Droid.NavigationLayoutOutlineProvider, CASIO_UI_Kit.Droid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void getOutline (android.view.View view, android.graphics.Outline outline)
	{
		// Both arguments are forwarded. Any shape drawn comes only from what the managed handler
		// writes into outline.
		n_getOutline (view, outline);
	}

	private native void n_getOutline (android.view.View view, android.graphics.Outline outline);

	/**
	 * This holds objects that managed code wants kept alive. It is created on first use and
	 * emptied by monodroidClearReferences.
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
