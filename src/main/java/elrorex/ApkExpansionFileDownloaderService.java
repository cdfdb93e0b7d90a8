/*
 * Subclass of the expansion-file downloader service whose three configuration getters all return
 * values produced by native methods implemented in managed code. The getters supply the alarm
 * receiver class name, the public key and the salt. Registration at class load binds these
 * methods, and the no-argument constructor activates the managed peer.
 */
package elrorex;

public class ApkExpansionFileDownloaderService
	extends com.google.android.vending.expansion.downloader.impl.DownloaderService
	implements
		mono.android.IGCUserPeer
{
	/**
	 * In the last entry, the return type [B denotes a byte array, so the salt crosses over as raw
	 * bytes rather than as a string.
	 */
	public static final String __md_methods = 
			"n_getAlarmReceiverClassName:()Ljava/lang/String;:GetGetAlarmReceiverClassNameHandler\n" +
			"n_getPublicKey:()Ljava/lang/String;:GetGetPublicKeyHandler\n" +
			"n_getSALT:()[B:GetGetSaltHandler\n" +
			"";
	static {
		mono.android.Runtime.register ("CASIO_UI_Kit.Droid.ApkExpansionFileDownloaderService, CASIO_UI_Kit.Droid", ApkExpansionFileDownloaderService.class, __md_methods);
	}

	public ApkExpansionFileDownloaderService ()
	{
		super ();
		if (getClass () == ApkExpansionFileDownloaderService.class)
			mono.android.TypeManager.Activate ("CASIO_UI_Kit.Droid.ApkExpansionFileDownloaderService, CASIO_UI_Kit.Droid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public java.lang.String getAlarmReceiverClassName ()
	{
		// The receiver class name comes from managed code, not from a constant here. Renaming the
		// receiver therefore means changing the managed implementation.
		return n_getAlarmReceiverClassName ();
	}

	private native java.lang.String n_getAlarmReceiverClassName ();


	@Override
	public java.lang.String getPublicKey ()
	{
		return n_getPublicKey ();
	}

	private native java.lang.String n_getPublicKey ();


	@Override
	public byte[] getSALT ()
	{
		// The returned byte array is handed back as received; nothing on the Java side checks its
		// length or contents.
		return n_getSALT ();
	}

	private native byte[] n_getSALT ();

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is allocated lazily, the same way as in the other peers.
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
