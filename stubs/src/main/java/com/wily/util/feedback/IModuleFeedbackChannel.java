// Stand-in of the monitoring agent (not the real one): the channel that tracers log to.
package com.wily.util.feedback;

public interface IModuleFeedbackChannel {
	void error(Module module, String message);

	void error(Module module, String message, Throwable cause);

	void error(String message);

	void trace(Module module, String message);

	boolean isTraceEnabled();

	void debug(String message);

	boolean isDebugEnabled();
}
