/*
 * Tags a traced request with a correlation id read from its CorID value. On trace start it takes
 * the first invocation argument, calls getValue("CorID") on it by reflection and, when that yields
 * a non-empty String, constructs a CorrelationId from it. Finishing a trace does nothing, and the
 * factory never reports itself as shut off.
 */
package com.ca.apm.agent.extension.simpleframework;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

public class SimpleFrameworkCorrelationTracer extends ASingleInstanceTracerFactory {
	/**
	 * Computed once per instance from the instance-level default and returned unchanged by
	 * ITracerFactory_getReentrancyLevel.
	 */
	private ReentrancyLevel reentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kInstance);
	private static Module module = SimpleFrameworkConstants.SIMPLEFRAMEWORK_MODULE;

  public SimpleFrameworkCorrelationTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sample) {
    super(agent, attributeListing, probeIdentification, sample);
  }

	public void ITracer_startTrace(int index, InvocationData data) {
		try {
			  Object request = data.getInvocationParameterAsObject(0);	 
    		  Object corrid;
    		  if(request != null) {
    			corrid = ReflectionUtils.invokeMethodOnObject(request, "getValue", new Class[] {String.class}, new Object[]{"CorID"});    			
    		    // A null request, a non-String result or an empty string leaves no correlation id.
    		    // Any reflection failure is logged together with the invocation data instead of
    		    // being thrown.
    		    if (corrid instanceof String && !(corrid.equals(""))) { 
    	    		new CorrelationId(corrid.toString());
    	    	}
    		}    		
		}catch (Exception ex){
			getAgent().IAgent_getModuleFeedback().error(module, new StringBuilder("ITracer_startTrace ").append(data).append("  ITracer_startTrace exception ").append(ex).toString());			
		}
  	
	}
	
	public void ITracer_finishTrace(int index, InvocationData data) {
	}

  public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
    return this.reentrancyLevel;
  }

  public boolean ITracerFactory_isShutoff() {
    return false;
  }
}
