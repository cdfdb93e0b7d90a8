/*
 * Passes raw touch events on the map, as MotionEvent objects, to managed code. onTouch forwards
 * each one to a native method that the static block registers with the Mono runtime, and the
 * constructor activates the managed peer.
 */
package mono.com.amap.api.maps;

public class AMap_OnMapTouchListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.AMap.OnMapTouchListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onTouch:(Landroid/view/MotionEvent;)V:GetOnTouch_Landroid_view_MotionEvent_Handler:Com.Amap.Api.Maps.AMap/IOnMapTouchListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Maps.AMap+IOnMapTouchListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", AMap_OnMapTouchListenerImplementor.class, __md_methods);
	}


	public AMap_OnMapTouchListenerImplementor ()
	{
		super ();
		if (getClass () == AMap_OnMapTouchListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.AMap+IOnMapTouchListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Returns nothing, so this listener gives the map no result about whether the touch was
	 * handled.
	 */
	public void onTouch (android.view.MotionEvent p0)
	{
		n_onTouch (p0);
	}

	private native void n_onTouch (android.view.MotionEvent p0);

	/**
	 * Stays null until monodroidAddReference is first called; entries are removed only by
	 * monodroidClearReferences.
	 */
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
