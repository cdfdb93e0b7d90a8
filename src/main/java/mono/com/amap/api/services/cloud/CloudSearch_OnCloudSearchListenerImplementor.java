/*
 * Routes both cloud search callbacks to a managed peer. Loading the class registers two native
 * entry points with mono.android.Runtime, and the constructor activates the peer.
 * onCloudItemDetailSearched and onCloudSearched each pass their result object and int code
 * unchanged to the matching native method. Objects given to monodroidAddReference stay reachable
 * until monodroidClearReferences runs.
 */
package mono.com.amap.api.services.cloud;

public class CloudSearch_OnCloudSearchListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.amap.api.services.cloud.CloudSearch.OnCloudSearchListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// There is one entry per listener method, and the name and JNI signature in each must
		// match a native declaration below for the binding to resolve.
		__md_methods = 
			"n_onCloudItemDetailSearched:(Lcom/amap/api/services/cloud/CloudItemDetail;I)V:GetOnCloudItemDetailSearched_Lcom_amap_api_services_cloud_CloudItemDetail_IHandler:Com.Amap.Api.Services.Cloud.CloudSearch/IOnCloudSearchListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"n_onCloudSearched:(Lcom/amap/api/services/cloud/CloudResult;I)V:GetOnCloudSearched_Lcom_amap_api_services_cloud_CloudResult_IHandler:Com.Amap.Api.Services.Cloud.CloudSearch/IOnCloudSearchListenerInvoker, CASIO_UI_Kit_BindingLib.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Amap.Api.Services.Cloud.CloudSearch+IOnCloudSearchListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", CloudSearch_OnCloudSearchListenerImplementor.class, __md_methods);
	}


	public CloudSearch_OnCloudSearchListenerImplementor ()
	{
		super ();
		// For a subclass this comparison is false, and no activation happens here.
		if (getClass () == CloudSearch_OnCloudSearchListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Amap.Api.Services.Cloud.CloudSearch+IOnCloudSearchListenerImplementor, CASIO_UI_Kit_BindingLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onCloudItemDetailSearched (com.amap.api.services.cloud.CloudItemDetail p0, int p1)
	{
		n_onCloudItemDetailSearched (p0, p1);
	}

	private native void n_onCloudItemDetailSearched (com.amap.api.services.cloud.CloudItemDetail p0, int p1);


	public void onCloudSearched (com.amap.api.services.cloud.CloudResult p0, int p1)
	{
		n_onCloudSearched (p0, p1);
	}

	private native void n_onCloudSearched (com.amap.api.services.cloud.CloudResult p0, int p1);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// Duplicates are kept, and clearing empties the list but keeps it allocated.
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
