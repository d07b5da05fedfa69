// Stand-in of the monitoring agent (not the real one): identifies the traced class.
package com.wily.introscope.agent.trace;

public class ProbeIdentification {
	private final Class runtimeClass;

	public ProbeIdentification(Class runtimeClass) {
		this.runtimeClass = runtimeClass;
	}

	public String getRuntimeSimpleClassName() {
		return runtimeClass.getSimpleName();
	}
}
