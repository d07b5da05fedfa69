// Stand-in of the monitoring agent (not the real one): a new CorrelationId becomes the current
// thread's incoming correlation ID, which the agent takes up when it records the call.
package com.wily.introscope.agent.transactiontrace;

public class CorrelationId {
	private static final ThreadLocal<CorrelationId> incoming = new ThreadLocal<CorrelationId>();
	private final String id;

	public CorrelationId(String id) {
		this.id = id;
		incoming.set(this);
	}

	/** Returns the current thread's incoming correlation ID, or null, and clears it. */
	public static CorrelationId takeIncoming() {
		CorrelationId current = incoming.get();
		incoming.remove();
		return current;
	}

	public String toString() {
		return id;
	}
}
