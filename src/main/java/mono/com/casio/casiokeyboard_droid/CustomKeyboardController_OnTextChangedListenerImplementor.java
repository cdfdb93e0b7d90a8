/*
 * Passes the keyboard controller's open, close and text-change events from Java to a managed .NET
 * listener. Static initialization registers three native entry points with the Mono runtime, and
 * the constructor activates the managed peer. After that, each public callback only hands its
 * arguments to the matching native method, so ordering and threading follow whatever thread the
 * controller calls from.
 */
package mono.com.casio.casiokeyboard_droid;

import com.dradania.casiokeyboard_droid.CustomKeyboardController;

import mono.android.IGCUserPeer;

public class CustomKeyboardController_OnTextChangedListenerImplementor
	implements
		IGCUserPeer,
		CustomKeyboardController.OnTextChangedListener
{
	public static final String __md_methods;
	static {
		// The three lines map onKeyboardClose, onKeyboardOpen and onTextChanged to their JNI
		// signatures. The text-change line uses (ZLjava/lang/String;)V, which is one boolean and
		// one string. The final empty string ends the list.
		__md_methods = 
			"n_onKeyboardClose:()V:GetOnKeyboardCloseHandler:Com.Casio.Casiokeyboard_droid.CustomKeyboardController/IOnTextChangedListenerInvoker, CasioKeyboard_BindingLib.Droid\n" +
			"n_onKeyboardOpen:()V:GetOnKeyboardOpenHandler:Com.Casio.Casiokeyboard_droid.CustomKeyboardController/IOnTextChangedListenerInvoker, CasioKeyboard_BindingLib.Droid\n" +
			"n_onTextChanged:(ZLjava/lang/String;)V:GetOnTextChanged_ZLjava_lang_String_Handler:Com.Casio.Casiokeyboard_droid.CustomKeyboardController/IOnTextChangedListenerInvoker, CasioKeyboard_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiokeyboard_droid.CustomKeyboardController+IOnTextChangedListenerImplementor, CasioKeyboard_BindingLib.Droid", CustomKeyboardController_OnTextChangedListenerImplementor.class, __md_methods);
	}


	public CustomKeyboardController_OnTextChangedListenerImplementor ()
	{
		super ();
		// The peer is activated with an empty signature and no arguments, which matches the
		// no-argument constructor. A subclass fails this check and skips activation here.
		if (getClass () == CustomKeyboardController_OnTextChangedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiokeyboard_droid.CustomKeyboardController+IOnTextChangedListenerImplementor, CasioKeyboard_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onKeyboardClose ()
	{
		n_onKeyboardClose ();
	}

	private native void n_onKeyboardClose ();


	public void onKeyboardOpen ()
	{
		n_onKeyboardOpen ();
	}

	private native void n_onKeyboardOpen ();


	public void onTextChanged (boolean p0, java.lang.String p1)
	{
		// The flag and the text reach managed code exactly as received, including a null string.
		n_onTextChanged (p0, p1);
	}

	private native void n_onTextChanged (boolean p0, java.lang.String p1);

	private java.util.ArrayList refList;
	/**
	 * The backing list is allocated lazily, so an instance that never receives a reference never
	 * creates one.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing before any add finds a null list and does nothing.
		if (refList != null)
			refList.clear ();
	}
}
