package com.ca.apm.agent.extension.simpleframework;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;

/**
 * Reads a traced request's URL, method and query into InvocationData keys.
 */
public interface ISimpleFrameworkDataResolver {
	void parseURLInfo(IAgent agent, InvocationData invocationData);

	String getHttpMethod(IAgent agent, InvocationData invocationData);

	String getQuery(IAgent agent, InvocationData invocationData);
}
