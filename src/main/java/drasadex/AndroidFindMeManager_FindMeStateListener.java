/*
 * Relays changes in the find-me state, given as a single boolean, from Java into managed code.
 * Loading the class binds the native method, and the constructor links this instance to its
 * managed peer.
 */
package drasadex;

public class AndroidFindMeManager_FindMeStateListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.phonefinder.FindMeHandler.IFindMeStateListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The (Z)V signature must match the native method declared below, or the runtime cannot
		// bind the handler.
		__md_methods = 
			"n_onChangedFindMeState:(Z)V:GetOnChangedFindMeState_ZHandler:Com.Casio.Casiolib.Phonefinder.FindMeHandler/IFindMeStateListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("CASIO_Lib.Droid.AndroidFindMeManager+FindMeStateListener, CASIO_Lib.Droid", AndroidFindMeManager_FindMeStateListener.class, __md_methods);
	}


	public AndroidFindMeManager_FindMeStateListener ()
	{
		super ();
		// Activation happens only when the runtime type is exactly this class and uses no
		// constructor arguments.
		if (this.getClass () == AndroidFindMeManager_FindMeStateListener.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidFindMeManager+FindMeStateListener, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onChangedFindMeState (boolean state)
	{
		// Every state change goes to the managed handler without filtering, including repeated
		// identical values.
		n_onChangedFindMeState (state);
	}

	private native void n_onChangedFindMeState (boolean state);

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
