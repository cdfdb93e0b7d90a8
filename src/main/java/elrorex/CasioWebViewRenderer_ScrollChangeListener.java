/*
 * Scroll-change listener that forwards each View scroll event, with its new and old offsets, to a
 * managed handler. Registration at class load binds the native method to that handler. The two
 * constructors differ only in whether a WebView is passed through to the managed constructor
 * during activation.
 */
package elrorex;

public class CasioWebViewRenderer_ScrollChangeListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		android.view.View.OnScrollChangeListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onScrollChange:(Landroid/view/View;IIII)V:GetOnScrollChange_Landroid_view_View_IIIIHandler:Android.Views.View/IOnScrollChangeListenerInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"";
		// The entry names onScrollChange's signature (a View and four ints) and the Android View
		// scroll-listener invoker that dispatches it.
		mono.android.Runtime.register ("CASIO_UI_Kit.Droid.CasioWebViewRenderer+ScrollChangeListener, CASIO_UI_Kit.Droid", CasioWebViewRenderer_ScrollChangeListener.class, __md_methods);
	}


	public CasioWebViewRenderer_ScrollChangeListener ()
	{
		super ();
		if (getClass () == CasioWebViewRenderer_ScrollChangeListener.class)
			mono.android.TypeManager.Activate ("CASIO_UI_Kit.Droid.CasioWebViewRenderer+ScrollChangeListener, CASIO_UI_Kit.Droid", "", this, new java.lang.Object[] {  });
	}


	public CasioWebViewRenderer_ScrollChangeListener (android.webkit.WebView webView)
	{
		super ();
		// The WebView is not stored on the Java side. It is passed only as an activation argument,
		// and its type string has to match the managed constructor's parameter.
		if (getClass () == CasioWebViewRenderer_ScrollChangeListener.class)
			mono.android.TypeManager.Activate ("CASIO_UI_Kit.Droid.CasioWebViewRenderer+ScrollChangeListener, CASIO_UI_Kit.Droid", "Android.Webkit.WebView, Mono.Android", this, new java.lang.Object[] { webView });
	}


	@Override
	public void onScrollChange (android.view.View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
	{
		// Arguments go through in the order Android supplies them: the current X and Y offsets
		// first, then the previous X and Y offsets.
		n_onScrollChange (view, scrollX, scrollY, oldScrollX, oldScrollY);
	}

	private native void n_onScrollChange (android.view.View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY);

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
