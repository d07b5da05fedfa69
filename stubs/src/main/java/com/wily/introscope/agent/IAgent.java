// Stand-in of the monitoring agent (not the real one): what tracers reach of the agent.
package com.wily.introscope.agent;

import com.wily.util.feedback.IModuleFeedbackChannel;

import java.util.Map;
import java.util.Properties;

public interface IAgent {
	IModuleFeedbackChannel IAgent_getModuleFeedback();

	Properties IAgent_getConfiguration();

	/** Records one finished front-end call; correlationId is null when the call has none. */
	void IAgent_recordCall(String metricName, long elapsedMillis, Map parameters, String correlationId);
}
