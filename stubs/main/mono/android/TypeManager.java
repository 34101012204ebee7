/*
 * Stand-in for mono.android.TypeManager of the Xamarin.Android (Mono) runtime, which no registry serves. The
 * real Activate builds the managed peer of a Java object; here the managed side is the test host's stand-in
 * (stubs/test/stubs/mono/DriverService behind Robolectric shadows), which needs no per-object peer, so
 * Activate only keeps each Java peer with the managed type it names.
 */
package mono.android;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class TypeManager {
	private static final Map<Object, String> peers = Collections.synchronizedMap(new WeakHashMap<>());

	public static void Activate(String typeName, String signature, Object instance, Object[] parameterList) {
		peers.put(instance, typeName);
	}
}
