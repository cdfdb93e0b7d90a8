/*
 * Hands map screenshots, delivered as a Drawable, to a managed handler. The Java interface name
 * starts with a lowercase "on", but the managed names use IOnMapPrintScreenListener with a capital
 * O, and both registration and activation refer to those managed names. Each onMapPrint call
 * forwards the drawable through the native method without changing it.
 */
package mono.com.amap.api.maps;

public class AMap_onMapPrintScreenListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.AMap.onMapPrintScreenListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onMapPrint:(Landroid/graphics/drawable/Drawable;)V:GetOnMapPrint_Landroid_graphics_drawable_Drawable_Handler:Com.Amap.Api.Maps.AMap/IOnMapPrintScreenListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Maps.AMap+IOnMapPrintScreenListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", AMap_onMapPrintScreenListenerImplementor.class, __md_methods);
	}
	
	public AMap_onMapPrintScreenListenerImplementor ()
	{
		super ();
		// Uses the same managed type name as the registration above.
		if (getClass () == AMap_onMapPrintScreenListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.AMap+IOnMapPrintScreenListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}
	
	public void onMapPrint (android.graphics.drawable.Drawable drawable)
	{
		n_onMapPrint (drawable);
	}
	
	private native void n_onMapPrint (android.graphics.drawable.Drawable drawable);
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		// Does nothing until monodroidAddReference has created the list.
		if (refList != null)
			refList.clear ();
	}
}
