/*
 * Java side of a managed view renderer for a world-time map view. It extends the managed view
 * renderer base, receives the map library's screenshot callbacks and overrides the window-attach
 * and touch-interception hooks. Each of these is sent to a native method bound at class load. The
 * three constructors mirror Android's standard view constructors, and each activates the managed
 * peer with the matching managed parameter types.
 */
package elrorex;

public class AlbWorldtimeMapViewRenderer
	extends crc643f46942d9dd1fff9.ViewRenderer_2
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.AMap.OnMapScreenShotListener
{
	/**
	 * Two entries share the name n_onMapScreenShot and differ only in their JNI signatures: one
	 * takes a bitmap, the other a bitmap plus an int. Each has its own handler getter.
	 */
	public static final String __md_methods = 
			"n_onAttachedToWindow:()V:GetOnAttachedToWindowHandler\n" +
			"n_onInterceptTouchEvent:(Landroid/view/MotionEvent;)Z:GetOnInterceptTouchEvent_Landroid_view_MotionEvent_Handler\n" +
			"n_onMapScreenShot:(Landroid/graphics/Bitmap;)V:GetOnMapScreenShot2_Landroid_graphics_Bitmap_Handler:Com.Amap.Api.Maps.AMap/IOnMapScreenShotListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onMapScreenShot:(Landroid/graphics/Bitmap;I)V:GetOnMapScreenShot_Landroid_graphics_Bitmap_IHandler:Com.Amap.Api.Maps.AMap/IOnMapScreenShotListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
	static {
		mono.android.Runtime.register ("CASIO_UI_Kit.Droid.AlbWorldtimeMapViewRenderer, CASIO_UI_Kit.Droid", AlbWorldtimeMapViewRenderer.class, __md_methods);
	}

	public AlbWorldtimeMapViewRenderer (android.content.Context context)
	{
		super (context);
		// The type string names the managed constructor's parameter types in the same order as the
		// argument array. Here it names only Context, so the one-argument managed constructor is
		// chosen.
		if (getClass () == AlbWorldtimeMapViewRenderer.class)
			mono.android.TypeManager.Activate ("CASIO_UI_Kit.Droid.AlbWorldtimeMapViewRenderer, CASIO_UI_Kit.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}

	public AlbWorldtimeMapViewRenderer (android.content.Context context, android.util.AttributeSet set)
	{
		super (context, set);
		if (getClass () == AlbWorldtimeMapViewRenderer.class)
			mono.android.TypeManager.Activate ("CASIO_UI_Kit.Droid.AlbWorldtimeMapViewRenderer, CASIO_UI_Kit.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, set });
	}

	public AlbWorldtimeMapViewRenderer (android.content.Context context, android.util.AttributeSet set, int defStyle)
	{
		super (context, set, defStyle);
		// Parameter types are separated by colons, and the int defStyle maps to System.Int32,
		// which selects the three-argument managed constructor.
		if (getClass () == AlbWorldtimeMapViewRenderer.class)
			mono.android.TypeManager.Activate ("CASIO_UI_Kit.Droid.AlbWorldtimeMapViewRenderer, CASIO_UI_Kit.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, set, defStyle });
	}


	@Override
	public void onAttachedToWindow ()
	{
		n_onAttachedToWindow ();
	}

	private native void n_onAttachedToWindow ();


	@Override
	public boolean onInterceptTouchEvent (android.view.MotionEvent event)
	{
		// Returning true makes Android send the gesture to this view instead of its children. That
		// choice is made entirely by the managed override.
		return n_onInterceptTouchEvent (event);
	}

	private native boolean n_onInterceptTouchEvent (android.view.MotionEvent event);


	@Override
	public void onMapScreenShot (android.graphics.Bitmap bitmap)
	{
		n_onMapScreenShot (bitmap);
	}

	private native void n_onMapScreenShot (android.graphics.Bitmap bitmap);


	@Override
	public void onMapScreenShot (android.graphics.Bitmap bitmap, int i)
	{
		// The extra int from the map library is passed through without being read here.
		n_onMapScreenShot (bitmap, i);
	}

	private native void n_onMapScreenShot (android.graphics.Bitmap bitmap, int i);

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
