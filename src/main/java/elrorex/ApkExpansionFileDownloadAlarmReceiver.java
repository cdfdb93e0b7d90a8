/*
 * A broadcast receiver whose only behaviour is delegated to managed code. onReceive passes the
 * context and intent to a native method, which is registered at class load and linked to this
 * instance by the constructor.
 */
package elrorex;

public class ApkExpansionFileDownloadAlarmReceiver
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods = 
			"n_onReceive:(Landroid/content/Context;Landroid/content/Intent;)V:GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler\n" +
			"";
	static {
		mono.android.Runtime.register ("CASIO_UI_Kit.Droid.ApkExpansionFileDownloadAlarmReceiver, CASIO_UI_Kit.Droid", ApkExpansionFileDownloadAlarmReceiver.class, __md_methods);
	}

	public ApkExpansionFileDownloadAlarmReceiver ()
	{
		super ();
		if (getClass () == ApkExpansionFileDownloadAlarmReceiver.class)
			mono.android.TypeManager.Activate ("CASIO_UI_Kit.Droid.ApkExpansionFileDownloadAlarmReceiver, CASIO_UI_Kit.Droid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
		// Android calls onReceive on the main thread, so the managed handler also runs on that
		// thread.
		n_onReceive (context, intent);
	}

	private native void n_onReceive (android.content.Context context, android.content.Intent intent);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The keep-alive list is created only when the runtime first adds a reference.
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
