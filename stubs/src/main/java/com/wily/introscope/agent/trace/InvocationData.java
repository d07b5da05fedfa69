// Stand-in of the monitoring agent (not the real one): one traced call's parameters and the
// values its tracers keep.
package com.wily.introscope.agent.trace;

import java.util.HashMap;
import java.util.Map;

public class InvocationData {
	private final ProbeInformation probeInformation;
	private final Object[] parameters;
	private final Map<String, Object> values = new HashMap<String, Object>();
	private IInvocationDataParameterCallback parameterCallback;

	public InvocationData(ProbeInformation probeInformation, Object[] parameters) {
		this.probeInformation = probeInformation;
		this.parameters = parameters;
	}

	public int getInvocationParameterCount() {
		return parameters.length;
	}

	public Object getInvocationParameterAsObject(int index) {
		return parameters[index];
	}

	public Object get(String key) {
		return values.get(key);
	}

	/** Returns the value that was put. */
	public Object put(String key, Object value) {
		values.put(key, value);
		return value;
	}

	public IInvocationDataParameterCallback getParameterCallback() {
		return parameterCallback;
	}

	public void setParameterCallback(IInvocationDataParameterCallback parameterCallback) {
		this.parameterCallback = parameterCallback;
	}

	public ProbeInformation getProbeInformation() {
		return probeInformation;
	}
}
