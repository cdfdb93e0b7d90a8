/*
 * Java peer that relays the map-finish callback into managed code. The class registers its one
 * native method when it is initialized, binds its managed object in the constructor, and forwards
 * onMapFinish without arguments.
 */
package mono.com.casio.casiomap;

public class WorldMapView_OnMapFinishListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiomap.WorldMapView.OnMapFinishListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The entry ties n_onMapFinish with signature ()V to the handler getter on the managed
		// invoker type, and that name has to match the native declaration.
		__md_methods = 
			"n_onMapFinish:()V:GetOnMapFinishHandler:Com.Casio.Casiomap.WorldMapView/IOnMapFinishListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiomap.WorldMapView+IOnMapFinishListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", WorldMapView_OnMapFinishListenerImplementor.class, __md_methods);
	}


	public WorldMapView_OnMapFinishListenerImplementor ()
	{
		super ();
		// Subclasses skip this activation, so only an exact instance binds to this managed type.
		if (getClass () == WorldMapView_OnMapFinishListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiomap.WorldMapView+IOnMapFinishListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onMapFinish ()
	{
		n_onMapFinish ();
	}

	private native void n_onMapFinish ();

	/**
	 * Stays null until the first monodroidAddReference call, and clearing it keeps the empty list
	 * for reuse.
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
