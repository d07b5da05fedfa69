// Stand-in of the monitoring agent (not the real one): kInstance traces no call nested inside
// one already traced on the same instance.
package com.wily.introscope.agent.trace;

public final class ReentrancyLevel {
	public static final ReentrancyLevel kInstance = new ReentrancyLevel();

	private ReentrancyLevel() {
	}
}
