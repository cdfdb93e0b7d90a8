/*
 * Relays map screenshots to managed code through two overloads of onMapScreenShot, one taking only
 * the Bitmap and one adding an int. Both route to native methods named n_onMapScreenShot, which
 * the static block registers with the Mono runtime. The constructor activates the managed peer.
 */
package mono.com.amap.api.maps;

public class AMap_OnMapScreenShotListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.AMap.OnMapScreenShotListener
{
	public static final String __md_methods;
	static {
		// Both entries share the name n_onMapScreenShot and differ only in JNI signature:
		// (Landroid/graphics/Bitmap;)V versus (Landroid/graphics/Bitmap;I)V with a trailing int.
		// This difference lets the runtime tell the overloads apart and bind each one to its own
		// handler getter.
		__md_methods = 
			"n_onMapScreenShot:(Landroid/graphics/Bitmap;)V:GetOnMapScreenShot2_Landroid_graphics_Bitmap_Handler:Com.Amap.Api.Maps.AMap/IOnMapScreenShotListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onMapScreenShot:(Landroid/graphics/Bitmap;I)V:GetOnMapScreenShot_Landroid_graphics_Bitmap_IHandler:Com.Amap.Api.Maps.AMap/IOnMapScreenShotListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Maps.AMap+IOnMapScreenShotListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", AMap_OnMapScreenShotListenerImplementor.class, __md_methods);
	}


	public AMap_OnMapScreenShotListenerImplementor ()
	{
		super ();
		if (getClass () == AMap_OnMapScreenShotListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.AMap+IOnMapScreenShotListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onMapScreenShot (android.graphics.Bitmap p0)
	{
		n_onMapScreenShot (p0);
	}

	private native void n_onMapScreenShot (android.graphics.Bitmap p0);


	public void onMapScreenShot (android.graphics.Bitmap p0, int p1)
	{
		n_onMapScreenShot (p0, p1);
	}

	private native void n_onMapScreenShot (android.graphics.Bitmap p0, int p1);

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
