// Stand-in of the monitoring agent (not the real one): the front-end tracer. It names each call
// at start and records it at finish with its elapsed time, trace parameters and correlation ID.
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

import java.util.Map;
import java.util.TreeMap;

public class FrontendTracer extends ASingleInstanceTracerFactory {
	public static final Module kModule = new Module("Frontends");
	private static final String NAME_KEY = "FrontendTracer.Name";
	private static final String START_KEY = "FrontendTracer.Start";
	private final AttributeListing parameters;

	public FrontendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		this.parameters = parameters;
	}

	public void ITracer_startTrace(int index, InvocationData data) {
		Object key = getBlameKey(data);
		data.put(NAME_KEY, key instanceof ABlameComponent ? getComponentName(data) : key);
		data.put(START_KEY, System.currentTimeMillis());
	}

	public void ITracer_finishTrace(int index, InvocationData data) {
		long elapsed = System.currentTimeMillis() - (Long) data.get(START_KEY);
		Map traceParameters = new TreeMap();
		IInvocationDataParameterCallback callback = data.getParameterCallback();
		if (callback != null) {
			callback.IInvocationDataParameterCallback_addParameters(data, traceParameters);
		}
		CorrelationId correlationId = CorrelationId.takeIncoming();
		getAgent().IAgent_recordCall((String) data.get(NAME_KEY), elapsed, traceParameters,
				correlationId == null ? null : correlationId.toString());
	}

	/** The front-end component of a call: an ABlameComponent, or a String that is its name. */
	protected Object getBlameKey(InvocationData data) {
		return formatParameterizedName(data);
	}

	protected String getComponentName(InvocationData data) {
		return formatParameterizedName(data);
	}

	public String getFormattedName() {
		return parameters.getMetricName();
	}

	/** The metric name with {classname} filled in for the call. */
	public String formatParameterizedName(InvocationData data) {
		return getFormattedName().replace("{classname}",
				data.getProbeInformation().getProbeIdentification().getRuntimeSimpleClassName());
	}

	public IModuleFeedbackChannel getModuleFeedback() {
		return getAgent().IAgent_getModuleFeedback();
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kInstance;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}
}
