// Stand-in of the monitoring agent (not the real one): what the agent knows of a probe.
package com.wily.introscope.agent.trace;

public class ProbeInformation {
	private final ProbeIdentification probeIdentification;

	public ProbeInformation(ProbeIdentification probeIdentification) {
		this.probeIdentification = probeIdentification;
	}

	public ProbeIdentification getProbeIdentification() {
		return probeIdentification;
	}
}
