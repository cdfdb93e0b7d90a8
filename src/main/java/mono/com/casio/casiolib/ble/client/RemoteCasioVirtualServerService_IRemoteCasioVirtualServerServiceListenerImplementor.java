/*
 * Bridges a listener interface to managed code under the mono.android runtime: each of the four
 * public callbacks passes its arguments unchanged to a matching private native method. The static
 * initializer registers the class so the runtime can bind those native methods, and class
 * initialization guarantees it runs before any constructor or callback. The constructor activates
 * the managed peer, and the monodroid methods hold or drop Java references for that runtime.
 */
package mono.com.casio.casiolib.ble.client;

public class RemoteCasioVirtualServerService_IRemoteCasioVirtualServerServiceListenerImplementor
	extends Object
	implements
		com.dradania.casiolib.ble.client.RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener,
		mono.android.IGCUserPeer
{
	/**
	 * Newline-separated table with one entry per native method, in the form name:JNI
	 * signature:handler:invoker type. For example, (IB)V is a method taking an int and a byte and
	 * returning void.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onChangedCasioANotWReqNot:(IB)V:GetOnChangedCasioANotWReqNot_IBHandler:Com.Casio.Casiolib.Ble.Client.RemoteCasioVirtualServerService/IRemoteCasioVirtualServerServiceListenerInvoker, BindingLibrary.Droid\n" +
			"n_onWriteCasioANotComSetNotCcc:(IZ)V:GetOnWriteCasioANotComSetNotCcc_IZHandler:Com.Casio.Casiolib.Ble.Client.RemoteCasioVirtualServerService/IRemoteCasioVirtualServerServiceListenerInvoker, BindingLibrary.Droid\n" +
			"n_onWriteCasioANotWReqNotCcc:(IZ)V:GetOnWriteCasioANotWReqNotCcc_IZHandler:Com.Casio.Casiolib.Ble.Client.RemoteCasioVirtualServerService/IRemoteCasioVirtualServerServiceListenerInvoker, BindingLibrary.Droid\n" +
			"n_onWriteCasioVirtualServerFeature:(I)V:GetOnWriteCasioVirtualServerFeature_IHandler:Com.Casio.Casiolib.Ble.Client.RemoteCasioVirtualServerService/IRemoteCasioVirtualServerServiceListenerInvoker, BindingLibrary.Droid\n" +
			"";
		// Passes the assembly-qualified managed type name, this class and the method table, so the
		// runtime can bind the n_ methods declared below.
		mono.android.Runtime.register ("Com.Casio.Casiolib.Ble.Client.RemoteCasioVirtualServerService+IRemoteCasioVirtualServerServiceListenerImplementor, BindingLibrary.Droid", RemoteCasioVirtualServerService_IRemoteCasioVirtualServerServiceListenerImplementor.class, __md_methods);
	}
	
	public RemoteCasioVirtualServerService_IRemoteCasioVirtualServerServiceListenerImplementor ()
	{
		super ();
		// Only an instance of exactly this class activates here, so a subclass skips this call.
		// The empty signature and empty argument array match the no-argument constructor.
		if (getClass () == RemoteCasioVirtualServerService_IRemoteCasioVirtualServerServiceListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Casio.Casiolib.Ble.Client.RemoteCasioVirtualServerService+IRemoteCasioVirtualServerServiceListenerImplementor, BindingLibrary.Droid", "", this, new java.lang.Object[] {  });
	}
	

	public void onChangedCasioANotWReqNot (int p0, byte p1)
	{
		// Both arguments go through as received; nothing is checked or converted on the Java side.
		n_onChangedCasioANotWReqNot (p0, p1);
	}

	private native void n_onChangedCasioANotWReqNot (int p0, byte p1);
	

	public void onWriteCasioANotComSetNotCcc (int p0, boolean p1)
	{
		n_onWriteCasioANotComSetNotCcc (p0, p1);
	}

	private native void n_onWriteCasioANotComSetNotCcc (int p0, boolean p1);
	

	public void onWriteCasioANotWReqNotCcc (int p0, boolean p1)
	{
		n_onWriteCasioANotWReqNotCcc (p0, p1);
	}

	private native void n_onWriteCasioANotWReqNotCcc (int p0, boolean p1);
	

	public void onWriteCasioVirtualServerFeature (int p0)
	{
		n_onWriteCasioVirtualServerFeature (p0);
	}

	private native void n_onWriteCasioVirtualServerFeature (int p0);
	

	/**
	 * Created lazily on the first add, so an instance that never receives a reference holds no
	 * list.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// Duplicates are stored again, and only monodroidClearReferences removes entries.
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
