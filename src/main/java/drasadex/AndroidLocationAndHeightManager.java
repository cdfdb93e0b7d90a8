/*
 * Java peer of the managed type CASIO_Lib.Droid.AndroidLocationAndHeightManager, registered with
 * the Mono runtime when the class loads. It exposes no methods, since __md_methods is empty, and
 * only keeps a list of objects the runtime adds.
 */
package drasadex;

public class AndroidLocationAndHeightManager
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("CASIO_Lib.Droid.AndroidLocationAndHeightManager, CASIO_Lib.Droid", AndroidLocationAndHeightManager.class, __md_methods);
	}


	public AndroidLocationAndHeightManager ()
	{
		super ();
		if (this.getClass () == AndroidLocationAndHeightManager.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidLocationAndHeightManager, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
	}

	/**
	 * The list is created on the first add, and its strong references keep the added objects
	 * reachable until they are cleared.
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
