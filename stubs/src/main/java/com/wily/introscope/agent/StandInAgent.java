// Stand-in of the monitoring agent (not the real one): holds the configuration, logs to a
// PrintStream, and prints each recorded call on one line.
package com.wily.introscope.agent;

import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

import java.io.PrintStream;
import java.util.Map;
import java.util.Properties;

public class StandInAgent implements IAgent, IModuleFeedbackChannel {
	private final Properties configuration;
	private final PrintStream out;
	private final boolean verbose;

	public StandInAgent(Properties configuration, PrintStream out) {
		this.configuration = configuration;
		this.out = out;
		verbose = Boolean.parseBoolean(configuration.getProperty("agent.verbose"));
	}

	public IModuleFeedbackChannel IAgent_getModuleFeedback() {
		return this;
	}

	public Properties IAgent_getConfiguration() {
		return configuration;
	}

	public void IAgent_recordCall(String metricName, long elapsedMillis, Map parameters, String correlationId) {
		out.println(metricName + "  " + elapsedMillis + " ms  " + parameters + "  correlation ID "
				+ (correlationId == null ? "none" : correlationId));
	}

	public void error(Module module, String message) {
		error("[" + module + "] " + message);
	}

	public void error(Module module, String message, Throwable cause) {
		error(module, message + ": " + cause);
	}

	public void error(String message) {
		out.println("ERROR " + message);
	}

	public void trace(Module module, String message) {
		if (verbose) {
			out.println("TRACE [" + module + "] " + message);
		}
	}

	public boolean isTraceEnabled() {
		return verbose;
	}

	public void debug(String message) {
		if (verbose) {
			out.println("DEBUG " + message);
		}
	}

	public boolean isDebugEnabled() {
		return verbose;
	}
}
