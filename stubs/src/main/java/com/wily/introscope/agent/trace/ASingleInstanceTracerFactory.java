// Stand-in of the monitoring agent (not the real one): a tracer that is its own factory.
package com.wily.introscope.agent.trace;

import com.wily.introscope.agent.IAgent;
import com.wily.util.properties.AttributeListing;

public abstract class ASingleInstanceTracerFactory {
	private final IAgent agent;

	public ASingleInstanceTracerFactory(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		this.agent = agent;
	}

	public IAgent getAgent() {
		return agent;
	}

	protected ReentrancyLevel calculateReentrancyLevel(ReentrancyLevel level) {
		return level;
	}

	public abstract void ITracer_startTrace(int index, InvocationData data);

	public abstract void ITracer_finishTrace(int index, InvocationData data);

	public abstract ReentrancyLevel ITracerFactory_getReentrancyLevel();

	public abstract boolean ITracerFactory_isShutoff();
}
