/*
 * Java peer that forwards onChangedFindMeState from the Java listener interface into managed code.
 * Registering the native method table in the static initializer lets the runtime link
 * n_onChangedFindMeState before any instance calls it. The constructor binds the managed object,
 * and the public callback only passes its boolean on to the native method.
 */
package mono.com.casio.casiolib.phonefinder;

public class FindMeHandler_IFindMeStateListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.phonefinder.FindMeHandler.IFindMeStateListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The (Z)V signature has to match the native declaration below, or the runtime cannot link
		// the method at registration.
		__md_methods = 
			"n_onChangedFindMeState:(Z)V:GetOnChangedFindMeState_ZHandler:Com.Casio.Casiolib.Phonefinder.FindMeHandler/IFindMeStateListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Phonefinder.FindMeHandler+IFindMeStateListenerImplementor, BindingLibrary.Droid", FindMeHandler_IFindMeStateListenerImplementor.class, __md_methods);
	}


	public FindMeHandler_IFindMeStateListenerImplementor ()
	{
		super ();
		// The exact-class check keeps subclasses from being activated under this managed type
		// name.
		if (getClass () == FindMeHandler_IFindMeStateListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Phonefinder.FindMeHandler+IFindMeStateListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onChangedFindMeState (boolean p0)
	{
		n_onChangedFindMeState (p0);
	}

	private native void n_onChangedFindMeState (boolean p0);

	/**
	 * Created on first use; monodroidClearReferences empties it without setting it back to null.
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
