/*
 * Passes AMap's cross-image completion callback, with its bitmap and integer, into managed code
 * through a single registered native method. The constructor creates the managed peer, and a list
 * keeps referenced Java objects alive.
 */
package mono.com.amap.api.maps.model;

public class CrossOverlay_GenerateCrossImageListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.model.CrossOverlay.GenerateCrossImageListener
{
	public static final String __md_methods;
	static {
		// The one entry binds n_onGenerateComplete to the signature (Landroid/graphics/Bitmap;I)V,
		// which takes a Bitmap and an int and returns void.
		__md_methods = 
			"n_onGenerateComplete:(Landroid/graphics/Bitmap;I)V:GetOnGenerateComplete_Landroid_graphics_Bitmap_IHandler:Com.Amap.Api.Maps.Model.CrossOverlay/IGenerateCrossImageListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Maps.Model.CrossOverlay+IGenerateCrossImageListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", CrossOverlay_GenerateCrossImageListenerImplementor.class, __md_methods);
	}


	public CrossOverlay_GenerateCrossImageListenerImplementor ()
	{
		super ();
		// Only an instance of exactly this class activates the managed peer here; subclasses skip
		// it.
		if (getClass () == CrossOverlay_GenerateCrossImageListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.Model.CrossOverlay+IGenerateCrossImageListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onGenerateComplete (android.graphics.Bitmap p0, int p1)
	{
		n_onGenerateComplete (p0, p1);
	}

	private native void n_onGenerateComplete (android.graphics.Bitmap p0, int p1);

	private java.util.ArrayList refList;
	/**
	 * The list is created on the first call and holds each added object, duplicates included.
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
