/*
 * Extends a task class, not an interface, so that managed code can run when the task receives a
 * connection process token. Its run method passes the token to a native method bound when the
 * class loads. Construction activates the managed peer.
 */
package drasadex;

public class AndroidConnectingWatch_WriteConnectionProcessTokenTask
	extends com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessTokenTask
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Unlike the listener wrappers, this entry has no fourth field naming an invoker type. The
		// signature takes one ConnectionProcessToken object and returns void.
		__md_methods = 
			"n_run:(Lcom/dradania/casiolib/ble/client/ConnectWatchClient$ConnectionProcessToken;)V:GetRun_Lcom_dradania_casiolib_ble_client_ConnectWatchClient_ConnectionProcessToken_Handler\n" +
			"";
		mono.android.Runtime.register ("CASIO_Lib.Droid.AndroidConnectingWatch+WriteConnectionProcessTokenTask, CASIO_Lib.Droid", AndroidConnectingWatch_WriteConnectionProcessTokenTask.class, __md_methods);
	}


	public AndroidConnectingWatch_WriteConnectionProcessTokenTask ()
	{
		// The task superclass's no-argument constructor runs before the managed peer is activated.
		super ();
		if (this.getClass () == AndroidConnectingWatch_WriteConnectionProcessTokenTask.class)
			mono.android.TypeManager.Activate ("CASIO_Lib.Droid.AndroidConnectingWatch+WriteConnectionProcessTokenTask, CASIO_Lib.Droid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void run (com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessToken token)
	{
		// The token reaches managed code as given, including when it is null, because nothing here
		// checks it.
		n_run (token);
	}

	private native void n_run (com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessToken token);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// References accumulate until monodroidClearReferences runs, and adding the same object
		// twice keeps both entries.
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
