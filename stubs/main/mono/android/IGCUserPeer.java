/*
 * Stand-in for mono.android.IGCUserPeer of the Xamarin.Android (Mono) runtime, which no registry serves:
 * the interface every Java peer of a managed object implements so the runtime's GC bridge can mirror the
 * managed side's references.
 */
package mono.android;

public interface IGCUserPeer {
	void monodroidAddReference(Object obj);

	void monodroidClearReferences();
}
