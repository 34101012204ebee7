/*
 * Stand-in for mono.android.Runtime of the Xamarin.Android (Mono) runtime. The real one binds a peer's
 * native n_* methods to managed handlers; here the managed side is the test host's stand-in (Robolectric
 * shadows of the peers' native methods, stubs/test/mono/...), so register only keeps the table each peer
 * hands over, for the stand-in to look up.
 */
package mono.android;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Runtime {
	private static final Map<Class<?>, String> managedTypes = new ConcurrentHashMap<>();
	private static final Map<Class<?>, String> methods = new ConcurrentHashMap<>();

	public static void register(String managedType, Class<?> javaType, String methodTable) {
		managedTypes.put(javaType, managedType);
		methods.put(javaType, methodTable);
	}

	/** The managed type a Java peer class registered, or null when it has not been loaded. */
	public static String getManagedType(Class<?> javaType) {
		return managedTypes.get(javaType);
	}

	/** The "n_name:signature:handler:invoker" table a Java peer class registered, or null. */
	public static String getMethods(Class<?> javaType) {
		return methods.get(javaType);
	}
}
