/*
 * Stand-in for mono.android.Runtime of the Xamarin.Android (Mono) runtime, which no registry serves. The real
 * register binds a Java peer's native n_* methods to managed handlers; here the managed side is the test
 * host's stand-in (Robolectric shadows of the peers' native methods, stubs/test/stubs/mono/), which binds
 * them itself, so register only keeps each peer's managed type and method table.
 */
package mono.android;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Runtime {
	private static final Map<Class<?>, String[]> registered = new ConcurrentHashMap<>();

	public static void register(String managedType, Class<?> javaType, String methodTable) {
		registered.put(javaType, new String[] { managedType, methodTable });
	}
}
