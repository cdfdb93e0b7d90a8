/*
 * Bridges AMap map gesture callbacks into managed .NET code. The static block registers each
 * native method with the Mono runtime, and the constructor creates the matching managed peer.
 * Every listener method then passes its arguments unchanged to a native method whose body lives on
 * the managed side. The reference list keeps Java objects reachable while the managed peer needs
 * them.
 */
package mono.com.amap.api.maps.model;

public class AMapGestureListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.model.AMapGestureListener
{
	public static final String __md_methods;
	static {
		// Each line names a native method, its JNI signature, the managed handler getter, and the
		// managed type with its assembly. (FF)V means two floats in and nothing out; onMapStable's
		// ()V takes no arguments.
		__md_methods = 
			"n_onDoubleTap:(FF)V:GetOnDoubleTap_FFHandler:Com.Amap.Api.Maps.Model.IAMapGestureListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onDown:(FF)V:GetOnDown_FFHandler:Com.Amap.Api.Maps.Model.IAMapGestureListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onFling:(FF)V:GetOnFling_FFHandler:Com.Amap.Api.Maps.Model.IAMapGestureListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onLongPress:(FF)V:GetOnLongPress_FFHandler:Com.Amap.Api.Maps.Model.IAMapGestureListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onMapStable:()V:GetOnMapStableHandler:Com.Amap.Api.Maps.Model.IAMapGestureListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onScroll:(FF)V:GetOnScroll_FFHandler:Com.Amap.Api.Maps.Model.IAMapGestureListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onSingleTap:(FF)V:GetOnSingleTap_FFHandler:Com.Amap.Api.Maps.Model.IAMapGestureListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onUp:(FF)V:GetOnUp_FFHandler:Com.Amap.Api.Maps.Model.IAMapGestureListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		// Registration runs when the class is first loaded, so it happens before any native method
		// below can be called.
		mono.android.Runtime.register ("Com.Amap.Api.Maps.Model.IAMapGestureListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", AMapGestureListenerImplementor.class, __md_methods);
	}


	public AMapGestureListenerImplementor ()
	{
		super ();
		// Activation runs only for this exact class, so constructing a subclass skips it.
		if (getClass () == AMapGestureListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.Model.IAMapGestureListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onDoubleTap (float p0, float p1)
	{
		n_onDoubleTap (p0, p1);
	}

	private native void n_onDoubleTap (float p0, float p1);


	public void onDown (float p0, float p1)
	{
		n_onDown (p0, p1);
	}

	private native void n_onDown (float p0, float p1);


	public void onFling (float p0, float p1)
	{
		n_onFling (p0, p1);
	}

	private native void n_onFling (float p0, float p1);


	public void onLongPress (float p0, float p1)
	{
		n_onLongPress (p0, p1);
	}

	private native void n_onLongPress (float p0, float p1);


	public void onMapStable ()
	{
		n_onMapStable ();
	}

	private native void n_onMapStable ();


	public void onScroll (float p0, float p1)
	{
		n_onScroll (p0, p1);
	}

	private native void n_onScroll (float p0, float p1);


	public void onSingleTap (float p0, float p1)
	{
		n_onSingleTap (p0, p1);
	}

	private native void n_onSingleTap (float p0, float p1);


	public void onUp (float p0, float p1)
	{
		n_onUp (p0, p1);
	}

	private native void n_onUp (float p0, float p1);

	/**
	 * Created lazily on first use, so it stays null for peers that never receive a reference.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Empties the list but keeps it, so later additions reuse the same instance.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
