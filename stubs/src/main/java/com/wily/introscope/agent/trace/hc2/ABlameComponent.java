// Stand-in of the monitoring agent (not the real one): a front-end component key.
package com.wily.introscope.agent.trace.hc2;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ABlameComponent {
	private static final Map<List<Object>, ABlameComponent> instances = new ConcurrentHashMap<List<Object>, ABlameComponent>();

	/** Equal arrays give one shared instance. */
	public static ABlameComponent getArrayInstance(Object[] key) {
		return instances.computeIfAbsent(Arrays.asList(key.clone()), k -> new ABlameComponent() {
		});
	}
}
