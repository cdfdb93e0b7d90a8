/*
 * Java peer that forwards the map-start callback into managed code. The static block registers the
 * one native method, the constructor binds the managed object, and onMapStart calls the native
 * method with no arguments.
 */
package mono.com.casio.casiomap;

public class WorldMapView_OnMapStartListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiomap.WorldMapView.OnMapStartListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The ()V entry matches the no-argument void n_onMapStart declared below.
		__md_methods = 
			"n_onMapStart:()V:GetOnMapStartHandler:Com.Casio.Casiomap.WorldMapView/IOnMapStartListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiomap.WorldMapView+IOnMapStartListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", WorldMapView_OnMapStartListenerImplementor.class, __md_methods);
	}


	public WorldMapView_OnMapStartListenerImplementor ()
	{
		super ();
		// Only an exact instance activates the managed type, so subclasses are not bound to this
		// type name.
		if (getClass () == WorldMapView_OnMapStartListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiomap.WorldMapView+IOnMapStartListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onMapStart ()
	{
		n_onMapStart ();
	}

	private native void n_onMapStart ();

	/**
	 * Created on the first add and emptied, not nulled, by monodroidClearReferences.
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
