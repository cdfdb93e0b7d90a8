/*
 * Text-entry renderer peer that overrides no callbacks. Its method table is empty, so registration
 * at class load only maps this Java class to its managed type. All behaviour comes from the base
 * entry renderer and from the managed peer that the constructors activate.
 */
package elrorex;

public class CasioEntryRenderer
	extends crc643f46942d9dd1fff9.EntryRenderer
	implements
		mono.android.IGCUserPeer
{
	/**
	 * With an empty table, no native methods are bound for this class.
	 */
	public static final String __md_methods = 
			"";
	static {
		mono.android.Runtime.register ("CASIO_UI_Kit.Droid.CasioEntryRenderer, CASIO_UI_Kit.Droid", CasioEntryRenderer.class, __md_methods);
	}

	public CasioEntryRenderer (android.content.Context context)
	{
		super (context);
		if (getClass () == CasioEntryRenderer.class)
			mono.android.TypeManager.Activate ("CASIO_UI_Kit.Droid.CasioEntryRenderer, CASIO_UI_Kit.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}

	public CasioEntryRenderer (android.content.Context context, android.util.AttributeSet set)
	{
		super (context, set);
		if (getClass () == CasioEntryRenderer.class)
			mono.android.TypeManager.Activate ("CASIO_UI_Kit.Droid.CasioEntryRenderer, CASIO_UI_Kit.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, set });
	}

	public CasioEntryRenderer (android.content.Context context, android.util.AttributeSet set, int defStyle)
	{
		super (context, set, defStyle);
		// The three-argument form passes set and defStyle to the base, then names their managed
		// types, with System.Int32 standing for the int.
		if (getClass () == CasioEntryRenderer.class)
			mono.android.TypeManager.Activate ("CASIO_UI_Kit.Droid.CasioEntryRenderer, CASIO_UI_Kit.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, set, defStyle });
	}

	/**
	 * This list holds references for the managed runtime and is allocated only on the first add.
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
		// Clearing keeps the list allocated for reuse, and the call does nothing if no reference
		// was ever added.
		if (refList != null)
			refList.clear ();
	}
}
