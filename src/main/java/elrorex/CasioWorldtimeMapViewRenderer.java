/*
 * Java-side peer for a managed map view renderer. It also serves as the start, gesture, cancel and
 * finish listener of the map widget it implements. Loading the class registers eight native
 * methods with the Mono runtime. Each Java override, whether a window attach or detach event or a
 * map callback, calls its native counterpart, so the handling lives in managed code. Constructors
 * activate the managed peer only for this exact class, and the reference list keeps objects that
 * managed code holds reachable.
 */
package elrorex;

public class CasioWorldtimeMapViewRenderer
	extends crc643f46942d9dd1fff9.ViewRenderer_2
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiomap.WorldMapView.OnMapStartListener,
		com.dradania.casiomap.WorldMapView.OnMapGestureEventListener,
		com.dradania.casiomap.WorldMapView.OnMapCancelListener,
		com.dradania.casiomap.WorldMapView.OnMapFinishListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onAttachedToWindow:()V:GetOnAttachedToWindowHandler\n" +
			"n_onDetachedFromWindow:()V:GetOnDetachedFromWindowHandler\n" +
			"n_onMapStart:()V:GetOnMapStartHandler:Com.Casio.Casiomap.WorldMapView/IOnMapStartListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onDragged:(Lcom/dradania/casiomap/WorldMapView$GestureEventStatus;)V:GetOnDragged_Lcom_dradania_casiomap_WorldMapView_GestureEventStatus_Handler:Com.Casio.Casiomap.WorldMapView/IOnMapGestureEventListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onScaled:(Lcom/dradania/casiomap/WorldMapView$GestureEventStatus;F)V:GetOnScaled_Lcom_dradania_casiomap_WorldMapView_GestureEventStatus_FHandler:Com.Casio.Casiomap.WorldMapView/IOnMapGestureEventListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onTapped:(Lcom/dradania/casiomap/CityInfo;)V:GetOnTapped_Lcom_dradania_casiomap_CityInfo_Handler:Com.Casio.Casiomap.WorldMapView/IOnMapGestureEventListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onMapCancel:()V:GetOnMapCancelHandler:Com.Casio.Casiomap.WorldMapView/IOnMapCancelListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onMapFinish:()V:GetOnMapFinishHandler:Com.Casio.Casiomap.WorldMapView/IOnMapFinishListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		// Each newline-separated entry pairs a native method name and its signature with a
		// handler. Entries without an invoker type (the attach and detach overrides) are virtual
		// method overrides. Entries with an invoker type are implementations of the listener
		// interfaces.
		mono.android.Runtime.register ("CASIO_UI_Kit.Droid.CasioWorldtimeMapViewRenderer, CASIO_UI_Kit.Droid", CasioWorldtimeMapViewRenderer.class, __md_methods);
	}


	public CasioWorldtimeMapViewRenderer (android.content.Context context)
	{
		super (context);
		// This check prevents double activation: a subclass constructor performs its own Activate
		// call for its own managed type.
		if (getClass () == CasioWorldtimeMapViewRenderer.class)
			mono.android.TypeManager.Activate ("CASIO_UI_Kit.Droid.CasioWorldtimeMapViewRenderer, CASIO_UI_Kit.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public CasioWorldtimeMapViewRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == CasioWorldtimeMapViewRenderer.class)
			mono.android.TypeManager.Activate ("CASIO_UI_Kit.Droid.CasioWorldtimeMapViewRenderer, CASIO_UI_Kit.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public CasioWorldtimeMapViewRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		if (getClass () == CasioWorldtimeMapViewRenderer.class)
			mono.android.TypeManager.Activate ("CASIO_UI_Kit.Droid.CasioWorldtimeMapViewRenderer, CASIO_UI_Kit.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}


	@Override
	public void onAttachedToWindow ()
	{
		// The superclass onAttachedToWindow is not called in Java, so any base behaviour has to be
		// invoked from the managed handler.
		n_onAttachedToWindow ();
	}

	private native void n_onAttachedToWindow ();


	@Override
	public void onDetachedFromWindow ()
	{
		// This mirrors the attach override. The superclass detach logic runs only if the managed
		// handler calls it.
		n_onDetachedFromWindow ();
	}

	private native void n_onDetachedFromWindow ();


	@Override
	public void onMapStart ()
	{
		// The map widget calls this through the start-listener interface. The event carries no
		// data, so only the notification crosses to managed code.
		n_onMapStart ();
	}

	private native void n_onMapStart ();


	@Override
	public void onDragged (com.dradania.casiomap.WorldMapView.GestureEventStatus status)
	{
		// The gesture status object is handed to managed code unchanged.
		n_onDragged (status);
	}

	private native void n_onDragged (com.dradania.casiomap.WorldMapView.GestureEventStatus status);


	@Override
	public void onScaled (com.dradania.casiomap.WorldMapView.GestureEventStatus status, float scale)
	{
		// The scale value and the gesture status pass through together, so the managed side can
		// read both for one pinch step.
		n_onScaled (status, scale);
	}

	private native void n_onScaled (com.dradania.casiomap.WorldMapView.GestureEventStatus status, float scale);


	@Override
	public void onTapped (com.dradania.casiomap.CityInfo info)
	{
		// The CityInfo of the tapped location is forwarded as is. Any null check is left to the
		// managed handler.
		n_onTapped (info);
	}

	private native void n_onTapped (com.dradania.casiomap.CityInfo info);


	@Override
	public void onMapCancel ()
	{
		// Forwarded with no arguments. The cancel and finish callbacks come through separate
		// interfaces, so managed code can tell them apart.
		n_onMapCancel ();
	}

	private native void n_onMapCancel ();


	@Override
	public void onMapFinish ()
	{
		// This is the finish counterpart of onMapCancel. It is forwarded in the same way and
		// carries no data.
		n_onMapFinish ();
	}

	private native void n_onMapFinish ();

	/**
	 * Lazily created. It holds strong Java references on behalf of the managed peer until
	 * monodroidClearReferences empties it.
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
