/*
 * Forwards animation start and end notifications into managed code. Registration in the static
 * block maps both no-argument callbacks to native methods, the constructor activates the managed
 * peer, and the list keeps referenced Java objects reachable.
 */
package mono.com.amap.api.maps.model.animation;

public class Animation_AnimationListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.maps.model.animation.Animation.AnimationListener
{
	public static final String __md_methods;
	static {
		// Both entries have the signature ()V, with no arguments and no result, matching the two
		// callbacks below.
		__md_methods = 
			"n_onAnimationEnd:()V:GetOnAnimationEndHandler:Com.Amap.Api.Maps.Model.Animation.Animation/IAnimationListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onAnimationStart:()V:GetOnAnimationStartHandler:Com.Amap.Api.Maps.Model.Animation.Animation/IAnimationListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Maps.Model.Animation.Animation+IAnimationListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", Animation_AnimationListenerImplementor.class, __md_methods);
	}


	public Animation_AnimationListenerImplementor ()
	{
		super ();
		// Activation is limited to this exact class; a subclass instance skips it.
		if (getClass () == Animation_AnimationListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Maps.Model.Animation.Animation+IAnimationListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onAnimationEnd ()
	{
		n_onAnimationEnd ();
	}

	private native void n_onAnimationEnd ();


	public void onAnimationStart ()
	{
		n_onAnimationStart ();
	}

	private native void n_onAnimationStart ();

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Leaves refList null if nothing was ever added; otherwise it empties the list in place.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
