/*
 * File-name filter whose accept decision comes entirely from managed code. Callers such as
 * File.list or File.listFiles call accept once for each directory entry. Each call goes to a
 * native method registered at class load, and its boolean result comes straight back. The managed
 * peer is activated in the no-argument constructor.
 */
package elrorex;

public class ResourceUtils_PngFilenameFilter
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		java.io.FilenameFilter
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_accept:(Ljava/io/File;Ljava/lang/String;)Z:GetAccept_Ljava_io_File_Ljava_lang_String_Handler:Java.IO.IFilenameFilterInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"";
		// The entry ties n_accept, which takes a File and a String and returns a boolean, to the
		// managed implementation of the filename-filter interface.
		mono.android.Runtime.register ("CASIO_UI_Kit.Droid.ResourceUtils+PngFilenameFilter, CASIO_UI_Kit.Droid", ResourceUtils_PngFilenameFilter.class, __md_methods);
	}


	public ResourceUtils_PngFilenameFilter ()
	{
		super ();
		if (getClass () == ResourceUtils_PngFilenameFilter.class)
			mono.android.TypeManager.Activate ("CASIO_UI_Kit.Droid.ResourceUtils+PngFilenameFilter, CASIO_UI_Kit.Droid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public boolean accept (java.io.File dir, java.lang.String name)
	{
		// The managed result is returned as is: true keeps the entry and false drops it. Because
		// this crosses into managed code for every file, listing a large directory makes that many
		// calls.
		return n_accept (dir, name);
	}

	private native boolean n_accept (java.io.File dir, java.lang.String name);

	/**
	 * Created on first use. It holds references that managed code asks to be kept alive.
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
		if (refList != null)
			refList.clear ();
	}
}
