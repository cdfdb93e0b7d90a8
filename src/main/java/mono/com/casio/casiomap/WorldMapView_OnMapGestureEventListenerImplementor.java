/*
 * Java peer that passes map gesture events (drag, scale and tap) to managed code, with each on its
 * own native method. The static block registers all three entries against one invoker type at
 * class initialization. The constructor binds the managed object. Each public callback forwards
 * its arguments unchanged: a GestureEventStatus for drag and scale, a float factor for scale, and
 * a CityInfo for tap.
 */
package mono.com.casio.casiomap;

public class WorldMapView_OnMapGestureEventListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiomap.WorldMapView.OnMapGestureEventListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// In the signatures, L…; marks an object type, '$' marks a nested class and F is a float,
		// so onScaled's entry reads (GestureEventStatus, float) returning void. Each entry must
		// match its native declaration below.
		__md_methods = 
			"n_onDragged:(Lcom/dradania/casiomap/WorldMapView$GestureEventStatus;)V:GetOnDragged_Lcom_dradania_casiomap_WorldMapView_GestureEventStatus_Handler:Com.Casio.Casiomap.WorldMapView/IOnMapGestureEventListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onScaled:(Lcom/dradania/casiomap/WorldMapView$GestureEventStatus;F)V:GetOnScaled_Lcom_dradania_casiomap_WorldMapView_GestureEventStatus_FHandler:Com.Casio.Casiomap.WorldMapView/IOnMapGestureEventListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onTapped:(Lcom/dradania/casiomap/CityInfo;)V:GetOnTapped_Lcom_dradania_casiomap_CityInfo_Handler:Com.Casio.Casiomap.WorldMapView/IOnMapGestureEventListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiomap.WorldMapView+IOnMapGestureEventListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", WorldMapView_OnMapGestureEventListenerImplementor.class, __md_methods);
	}


	public WorldMapView_OnMapGestureEventListenerImplementor ()
	{
		super ();
		// The managed counterpart is activated only for an exact instance, with no constructor
		// arguments.
		if (getClass () == WorldMapView_OnMapGestureEventListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiomap.WorldMapView+IOnMapGestureEventListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onDragged (com.dradania.casiomap.WorldMapView.GestureEventStatus p0)
	{
		n_onDragged (p0);
	}

	private native void n_onDragged (com.dradania.casiomap.WorldMapView.GestureEventStatus p0);


	public void onScaled (com.dradania.casiomap.WorldMapView.GestureEventStatus p0, float p1)
	{
		n_onScaled (p0, p1);
	}

	private native void n_onScaled (com.dradania.casiomap.WorldMapView.GestureEventStatus p0, float p1);


	/**
	 * The CityInfo reference is handed on as received, and this method does not check it for null.
	 */
	public void onTapped (com.dradania.casiomap.CityInfo p0)
	{
		n_onTapped (p0);
	}

	private native void n_onTapped (com.dradania.casiomap.CityInfo p0);

	/**
	 * Allocated on the first add; clearing it empties it and leaves the list in place.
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
