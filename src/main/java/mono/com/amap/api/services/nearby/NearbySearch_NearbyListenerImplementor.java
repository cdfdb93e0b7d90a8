/*
 * Passes the three nearby-service callbacks to a managed peer. Class loading registers their
 * native methods with mono.android.Runtime, and the constructor activates the peer for this exact
 * class. onNearbyInfoSearched forwards a result object with an int code. onNearbyInfoUploaded and
 * onUserInfoCleared forward only an int. Each wrapper calls its native counterpart directly, with
 * no state of its own. The reference list is the only field and just keeps objects alive for the
 * peer.
 */
package mono.com.amap.api.services.nearby;

public class NearbySearch_NearbyListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.services.nearby.NearbySearch.NearbyListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The search entry has signature (Lcom/amap/api/services/nearby/NearbySearchResult;I)V,
		// while the upload and clear entries take just an int, giving (I)V.
		__md_methods = 
			"n_onNearbyInfoSearched:(Lcom/amap/api/services/nearby/NearbySearchResult;I)V:GetOnNearbyInfoSearched_Lcom_amap_api_services_nearby_NearbySearchResult_IHandler:Com.Amap.Api.Services.Nearby.NearbySearch/INearbyListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onNearbyInfoUploaded:(I)V:GetOnNearbyInfoUploaded_IHandler:Com.Amap.Api.Services.Nearby.NearbySearch/INearbyListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onUserInfoCleared:(I)V:GetOnUserInfoCleared_IHandler:Com.Amap.Api.Services.Nearby.NearbySearch/INearbyListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Services.Nearby.NearbySearch+INearbyListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", NearbySearch_NearbyListenerImplementor.class, __md_methods);
	}


	public NearbySearch_NearbyListenerImplementor ()
	{
		super ();
		// Activation is skipped when a subclass is being constructed.
		if (getClass () == NearbySearch_NearbyListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Services.Nearby.NearbySearch+INearbyListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onNearbyInfoSearched (com.amap.api.services.nearby.NearbySearchResult p0, int p1)
	{
		n_onNearbyInfoSearched (p0, p1);
	}

	private native void n_onNearbyInfoSearched (com.amap.api.services.nearby.NearbySearchResult p0, int p1);


	public void onNearbyInfoUploaded (int p0)
	{
		n_onNearbyInfoUploaded (p0);
	}

	private native void n_onNearbyInfoUploaded (int p0);


	public void onUserInfoCleared (int p0)
	{
		n_onUserInfoCleared (p0);
	}

	private native void n_onUserInfoCleared (int p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// A null check covers the case where no reference was ever added.
		if (refList != null)
			refList.clear ();
	}
}
