// Stand-in of the monitoring agent (not the real one): adds a traced call's trace parameters.
package com.wily.introscope.agent.trace;

import java.util.Map;

public interface IInvocationDataParameterCallback {
	void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map parameters);
}
