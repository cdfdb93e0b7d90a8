/*
 * Hands the country-type result from the Java listener to managed code through a native method.
 * When the class initialises, the static block registers that method. The constructor activates a
 * managed peer, but only for direct instances. refList is the only instance state and exists
 * solely to keep objects referenced on the managed side's behalf.
 */
package mono.com.casio.casiolib.location;

public class CountryJudgmentServer_IOnCountryTypeResultListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dradania.casiolib.location.CountryJudgmentServer.IOnCountryTypeResultListener
{
	public static final String __md_methods;
	// Registers the native method bindings with the Mono runtime
	static {
		// The signature "(L.../CountryJudgmentServer$CountryType;)V" takes one nested CountryType
		// object and returns nothing.
		__md_methods = 
			"n_onCountryTypeResult:(Lcom/dradania/casiolib/location/CountryJudgmentServer$CountryType;)V:GetOnCountryTypeResult_Lcom_dradania_casiolib_location_CountryJudgmentServer_CountryType_Handler:Com.Casio.Casiolib.Location.CountryJudgmentServer/IOnCountryTypeResultListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Location.CountryJudgmentServer+IOnCountryTypeResultListenerImplementor, BindingLibrary.Droid", CountryJudgmentServer_IOnCountryTypeResultListenerImplementor.class, __md_methods);
	}


	public CountryJudgmentServer_IOnCountryTypeResultListenerImplementor ()
	{
		// The getClass comparison is exact, not instanceof, so subclasses are not activated as
		// this type.
		if (getClass () == CountryJudgmentServer_IOnCountryTypeResultListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Location.CountryJudgmentServer+IOnCountryTypeResultListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onCountryTypeResult (com.dradania.casiolib.location.CountryJudgmentServer.CountryType p0)
	{
		n_onCountryTypeResult (p0);
	}

	private native void n_onCountryTypeResult (com.dradania.casiolib.location.CountryJudgmentServer.CountryType p0);

	/**
	 * The list is created only when monodroidAddReference first runs, so it stays null until then.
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
