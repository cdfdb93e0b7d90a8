/*
 * Receives the end of a watch analytics data transfer and hands the collected info to managed
 * code. Because it extends a listener base class, the static block registers only the one
 * override, n_onFinishGoogleAnalyticsDataTrans, with mono.android.Runtime. The constructor
 * activates the managed peer, and each call forwards info unchanged.
 */
package drasadex;

public class AndroidConnectingWatch_GoogleAnalyticsDataTransListener
	extends com.dradania.casiolib.ble.client.ConvoyDataReceiveServer.OnStateChangedListener
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onFinishGoogleAnalyticsDataTrans:(Lcom/dradania/casiolib/analytics/WatchGoogleAnalyticsInfo;)V:GetOnFinishGoogleAnalyticsDataTrans_Lcom_dradania_casiolib_analytics_WatchGoogleAnalyticsInfo_Handler\n" +
			"";
		mono.android.Runtime.register ("CASIO_Lib.Droid.AndroidConnectingWatch+GoogleAnalyticsDataTransListener, CASIO_Lib.Droid", AndroidConnectingWatch_GoogleAnalyticsDataTransListener.class, __md_methods);
	}


	public AndroidConnectingWatch_GoogleAnalyticsDataTransListener ()
	{
		super ();
		// Activation is skipped when the runtime class is a subclass, so only a direct instance is
		// paired with this managed type here.
		if (getClass () == AndroidConnectingWatch_GoogleAnalyticsDataTransListener.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidConnectingWatch+GoogleAnalyticsDataTransListener, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onFinishGoogleAnalyticsDataTrans (com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo info)
	{
		n_onFinishGoogleAnalyticsDataTrans (info);
	}

	private native void n_onFinishGoogleAnalyticsDataTrans (com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo info);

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
