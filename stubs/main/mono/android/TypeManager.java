/*
 * Stand-in for mono.android.TypeManager of the Xamarin.Android (Mono) runtime. The real Activate builds the
 * managed peer of a Java object; here the managed side is the test host's stand-in (Robolectric shadows,
 * stubs/test/mono/...), so Activate keeps each peer with its managed type and constructor arguments for
 * the stand-in to read.
 */
package mono.android;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class TypeManager {
	private static final Map<Object, Activation> peers = Collections.synchronizedMap(new WeakHashMap<>());

	public static void Activate(String typeName, String signature, Object instance, Object[] parameterList) {
		peers.put(instance, new Activation(typeName, signature, parameterList));
	}

	/** How the given Java peer was activated, or null when it never was. */
	public static Activation getActivation(Object instance) {
		return peers.get(instance);
	}

	public static final class Activation {
		public final String typeName;
		public final String signature;
		public final Object[] parameters;

		Activation(String typeName, String signature, Object[] parameters) {
			this.typeName = typeName;
			this.signature = signature;
			this.parameters = parameters;
		}
	}
}
