/*
 * Java peer that forwards the map-cancel callback to managed code from another binding assembly
 * than the casiolib peers. The static initializer registers the single native method, and the
 * constructor binds the managed object. The onMapCancel method has no arguments and simply calls
 * its native counterpart.
 */
package mono.com.casio.casiomap;

public class WorldMapView_OnMapCancelListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiomap.WorldMapView.OnMapCancelListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// ()V means no arguments and a void return, which matches n_onMapCancel below.
		__md_methods = 
			"n_onMapCancel:()V:GetOnMapCancelHandler:Com.Casio.Casiomap.WorldMapView/IOnMapCancelListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiomap.WorldMapView+IOnMapCancelListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", WorldMapView_OnMapCancelListenerImplementor.class, __md_methods);
	}


	public WorldMapView_OnMapCancelListenerImplementor ()
	{
		super ();
		// Activation runs only for this exact class, using an empty signature that fits the
		// no-argument constructor.
		if (getClass () == WorldMapView_OnMapCancelListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiomap.WorldMapView+IOnMapCancelListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onMapCancel ()
	{
		n_onMapCancel ();
	}

	private native void n_onMapCancel ();

	/**
	 * Created lazily on the first add and emptied, not released, when the references are cleared.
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
