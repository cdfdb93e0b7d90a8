// Stand-in for the Mono for Android runtime's IGCUserPeer (the managed runtime is not in this repository):
// the interface every Java peer implements so that the runtime's garbage collector can pin and release
// the objects that the managed side hands to Java.
package mono.android;

public interface IGCUserPeer
{
	void monodroidAddReference (Object obj);

	void monodroidClearReferences ();
}
