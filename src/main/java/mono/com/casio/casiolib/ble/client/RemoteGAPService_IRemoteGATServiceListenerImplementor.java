/*
 * Relays a name-read callback from the implemented listener to a native method that the static
 * initializer registers with the mono.android runtime. The constructor activates the managed peer.
 * The monodroid methods hold or release references for that runtime.
 */
package mono.com.casio.casiolib.ble.client;

public class RemoteGAPService_IRemoteGATServiceListenerImplementor
	extends Object
	implements
		com.dradania.casiolib.ble.client.RemoteGAPService.IRemoteGATServiceListener,
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// (ILjava/lang/String;)V declares an int and a String argument with a void return.
		__md_methods = 
			"n_onReadDeviceName:(ILjava/lang/String;)V:GetOnReadDeviceName_ILjava_lang_String_Handler:Com.Casio.Casiolib.Ble.Client.RemoteGAPService/IRemoteGATServiceListenerInvoker, BindingLibrary.Droid\n" +
			"";
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Client.RemoteGAPService+IRemoteGATServiceListenerImplementor, BindingLibrary.Droid", RemoteGAPService_IRemoteGATServiceListenerImplementor.class, __md_methods);
	}
	
	public RemoteGAPService_IRemoteGATServiceListenerImplementor ()
	{
		super ();
		if (getClass () == RemoteGAPService_IRemoteGATServiceListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Client.RemoteGAPService+IRemoteGATServiceListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}
	

	public void onReadDeviceName (int p0, java.lang.String p1)
	{
		// The String goes through as received, null included, since no check is made here.
		n_onReadDeviceName (p0, p1);
	}

	private native void n_onReadDeviceName (int p0, java.lang.String p1);
	

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// The list is built lazily, and repeated adds of one object store it repeatedly.
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
