/*
 * Names and groups each traced request by application, port and normalized URL. On trace start it
 * has the shared data resolver store protocol, host, port and path in the invocation data,
 * registers itself as the parameter callback, and then hands over to FrontendTracer. The blame key
 * and the component name are built from those stored values plus a normalized URL, which is
 * computed once per invocation and cached alongside any URL-match result. When trace parameters
 * are requested, the stored values are copied out, and the resolver is asked again for a missing
 * query or method.
 */
package com.ca.apm.agent.extension.simpleframework;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.ABlameComponent;
import com.wily.introscope.agent.trace.hc2.FrontendTracer;
import com.wily.introscope.agent.trace.hc2.FrontendURLGroupingHelper;
import com.wily.introscope.agent.urlgroup.TomcatUtil;
import com.wily.introscope.agent.urlgroup.URLComponents;
import com.wily.introscope.agent.urlgroup.URLMatchResult;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SimpleFrameworkFrontendTracer extends FrontendTracer implements IInvocationDataParameterCallback {

    private static final Module module = SimpleFrameworkConstants.SIMPLEFRAMEWORK_MODULE;
    private final IAgent agent;
    private final IModuleFeedbackChannel feedback;
    private ISimpleFrameworkDataResolver dataResolver; 
    private static final String URL_NODE_STRING = "|URLs|";
    private static final String DEFAULT_CHARACTER_ENCODING = "UTF-8";
    private FrontendURLGroupingHelper frontendURLGroupingHelper;

	/**
	 * Shared by every instance. It counts getComponentName failures since the last success and is
	 * reset to zero on each success.
	 */
	private static int compNameErrorCount = 0; // Holds counter for failures to identify component name
	// Once you hit this number of failures consecutively give up trying to get component name
	private static final int COMP_NAME_CONSECUTIVE_ERROR_THRESHOLD = 100;
	/**
	 * Set once the count reaches the threshold, and nothing shown clears it. After that,
	 * getBlameKey and getComponentName fall back to formatParameterizedName.
	 */
	protected static boolean haveGivenUpGettingCompName = false;	


    public SimpleFrameworkFrontendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        this.agent = agent;
        feedback = agent.IAgent_getModuleFeedback();
        dataResolver = getDataResolver();
        // The grouping helper is initialized with the agent first and fetched afterwards. This
        // field then serves the app name and the URL clamp.
        FrontendURLGroupingHelper.initializeFrontendURLGroupingHelper(agent);
        frontendURLGroupingHelper = FrontendURLGroupingHelper.getInstance();
    }

    public ISimpleFrameworkDataResolver getDataResolver() {
    	return SimpleFrameworkDataResolver.getInstance();
	}
    
    /**
     * URL keys are stored before super.ITracer_startTrace runs, so they are in the invocation data
     * from then on. A resolver failure is logged and tracing still proceeds.
     */
    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
    	try{
    		dataResolver.parseURLInfo(agent, invocationData);
    		invocationData.setParameterCallback(this);    		
    	}
    	catch(Exception ex){
    		feedback.error(module, "ITracer_startTrace - unable to resolve URI infromation", ex);
    	}
        super.ITracer_startTrace(tracerIndex,invocationData);
    }
    
    // Blame key is the application name, the port and, if known, the normalized URL.
    protected Object getBlameKey(InvocationData invocationData) {
    	if (!haveGivenUpGettingCompName) {
	    	Object requestURI = null;
	    	if (invocationData.getInvocationParameterCount() > 0){
	    		requestURI = (invocationData.get("SimpleFramework.HttpURI.Url.normalized.Key") == null ? getNormalizedURL(getAgent(), invocationData) : invocationData.get("SimpleFramework.HttpURI.Url.normalized.Key"));   
	            Object serverPortAsInteger = invocationData.get("SimpleFramework.HttpURI.Port.Key");       
	            // The key holds two slots and grows to three when a URL is known. For example, no
	            // user app name, port 8080 and URL "/cart" give ["SimpleFramework", 8080,
	            // "/cart"].
	            int blameComponentKeyLength = 2;
	            int requestURIIndex = -1;
	            if (requestURI != null){
	               requestURIIndex = blameComponentKeyLength++;
	            }
	            Object[] blameComponentKey = new Object[blameComponentKeyLength];
	            String userConfiguredAppName = frontendURLGroupingHelper.getUserConfiuguredAppName();
	            if (userConfiguredAppName != null && userConfiguredAppName.length() > 0){
	            	blameComponentKey[0] = userConfiguredAppName;
	            } else {
	            	blameComponentKey[0] = "SimpleFramework";
	            }
	            blameComponentKey[1] = serverPortAsInteger;              
	            // requestURIIndex is 2 when a URL exists and -1 otherwise, so the check leaves the
	            // slot out when there is no URL.
	            if (requestURIIndex > 0){
	                blameComponentKey[requestURIIndex] = requestURI;                    
	            }            
	            return ABlameComponent.getArrayInstance(blameComponentKey);
	    	}
    	}
        // Reached when name lookup has been given up or the invocation has no parameters.
        // getComponentName then supplies a String key.
        return getComponentName(invocationData);
    }
    
	/**
	 * Builds "<prefix><app>-<container> hosted on <port>|URLs|<url>". For example, with container
	 * class name Server, the result is "Frontends|Apps|SimpleFramework-Server hosted on
	 * 8080|URLs|/cart". The prefix is the formatted name plus "|", or "Frontends|Apps|" when that
	 * lacks "Frontends". Any exception, such as a port key that is not an Integer, counts toward
	 * the give-up threshold. The string is interned either way.
	 */
	protected String getComponentName(InvocationData invocationData) {
		String result = null;
		if (!haveGivenUpGettingCompName) {
			Object request = null;

			if (invocationData.getInvocationParameterCount() >= 2) {
				request = invocationData.getInvocationParameterAsObject(0);
			}
			if (request != null) {
				try {
					String url = getNormalizedURL(getAgent(), invocationData);
					String appName = "";
					String simpleContainerName = "";
					Object serverPortAsInteger = invocationData.get("SimpleFramework.HttpURI.Port.Key");
					Integer port = (Integer) serverPortAsInteger;
					String userConfiguredAppName = frontendURLGroupingHelper.getUserConfiuguredAppName();
					// The container part is the runtime simple class name of the probe, not a
					// configured value.
					simpleContainerName = invocationData.getProbeInformation().getProbeIdentification().getRuntimeSimpleClassName();
					
					if (userConfiguredAppName != null && userConfiguredAppName.length() > 0) {
						appName = userConfiguredAppName;
					} else {
						appName = "SimpleFramework";
					}

					StringBuffer sb = new StringBuffer();
					String prefix = getFormattedName() + "|";
					if (!prefix.contains("Frontends")) {
						prefix = "Frontends|Apps|";
					}
					sb.append(prefix);

					// Node name is built from the app name, the container name and the port.
					sb.append(appName + "-" + simpleContainerName
							+ " ");
					sb.append("hosted on " + port);
					sb.append(URL_NODE_STRING);
					sb.append(url);
					result = sb.toString();
					// If we succeeded, we need to reset our error count variable.
					compNameErrorCount = 0; // reset the error count back to zero
				}
				catch (Exception ex) {
					// Log exception and error count.
					getModuleFeedback().error(
							"An error occurred while formatting servlet metrics: " + ex);
					compNameErrorCount++;
					if (compNameErrorCount >= COMP_NAME_CONSECUTIVE_ERROR_THRESHOLD) {
						haveGivenUpGettingCompName = true;
					}
				}
			}
		}
    
		if (result == null) {
			// Used when lookup has been given up, the request is missing, or formatting failed.
			result = this.formatParameterizedName(invocationData);
		}
		return result.intern();
	}
    
	/**
	 * Works through fallbacks in order: the cached normalized URL, a cached or fresh URL-match
	 * result, the stored path, then "UnknownURL". The chosen text passes through the grouping
	 * clamp and is cached before colons are swapped, so every call replaces ':' with '%' anew. For
	 * example, "/a:b" is returned as "/a%b" while the cache keeps "/a:b".
	 */
	private String getNormalizedURL(IAgent agent, InvocationData invocationData) {

		String result = (String) invocationData.get("SimpleFramework.HttpURI.Url.normalized.Key");
		if (result == null) {
			URLMatchResult matchResult = (URLMatchResult) invocationData
					.get("SimpleFramework.URLMatchResult");
			if (matchResult == null) {
				matchResult = doURLMatch(agent, invocationData);
			}
			if (matchResult != null) {
				result = matchResult.getFormatted();
			}

			if (result == null) {
				Object path = invocationData.get("SimpleFramework.HttpURI.Path.Key");
				if (path != null)
					result =(String) path;
				else
					result = "UnknownURL";
			}
			result = this.frontendURLGroupingHelper.applyURLGroupClamp(result,
					agent.IAgent_getModuleFeedback());
			invocationData.put("SimpleFramework.HttpURI.Url.normalized.Key", result);
		}
		if (result != null) {
			result = result.replace(':', '%');
		}

		return result;
	}
    
	/**
	 * With no grouping rules it returns and caches kNotMatched. With rules, a missing path, host
	 * or port returns null without caching, so a later call tries again. Otherwise the first
	 * matching rule is cached, and an exception leaves null cached. Query parameters are parsed
	 * only when the helper reports query params.
	 */
	private URLMatchResult doURLMatch(IAgent agent, InvocationData invocationData) {

		FrontendURLGroupingHelper urlGroupingHelper = FrontendURLGroupingHelper.getInstance();
		URLMatchResult result = null;
		if (urlGroupingHelper.getRuleContainerSize() != 0) {
			try {
				Map parameterMap = Collections.emptyMap();
				if (urlGroupingHelper.hasQueryParams()) {
					parameterMap = getParameterMap(dataResolver.getQuery(agent, invocationData));
				}
				String protocol = (String) invocationData.get("SimpleFramework.HttpURI.Protocol.Key");
				String domain = (String) invocationData.get("SimpleFramework.HttpURI.Host.Key");
				Integer port = (Integer) invocationData.get("SimpleFramework.HttpURI.Port.Key");
				String path = (String) invocationData.get("SimpleFramework.HttpURI.Path.Key");
				URLComponents comps = null;
				if ((path == null) || (domain == null) || (port == null)){				
				  return null;
				} else{
					comps = new URLComponents(protocol, domain, port, path, parameterMap);
				    result = urlGroupingHelper.matchFirstRule(comps);
				    if (feedback.isTraceEnabled()){
				    	feedback.trace(kModule, "doURLMatch: matchFirstRule(" + comps + ") -> " + ((result == null) ? (Object)result : result.getFormatted() + ", " + result.getCharEncoding()));
                    }
				}
			} 
			catch (Exception e) 
			{
			  }
		
		} else {
			result = URLMatchResult.kNotMatched;
		}
		invocationData.put("SimpleFramework.URLMatchResult", result);
		
		return result;
	}
    
	/**
	 * Returns an empty map for a null or empty query, or when parsing fails. With debug logging
	 * on, each key's values are logged joined by ';', so values 1 and 2 appear as "1;2".
	 */
	public Map getParameterMap(String queryString) {
		if (queryString != null && queryString.length()>0) {
			Map parameterMap = new HashMap();
			try {
				TomcatUtil.parseParameters(parameterMap, queryString, DEFAULT_CHARACTER_ENCODING);
				if (feedback != null && feedback.isDebugEnabled()) {
					Set<Map.Entry<String, String[]>> mapEntries = parameterMap.entrySet();
					for (Map.Entry<String, String[]> currEntry : mapEntries) {
						String[] values = currEntry.getValue();
						String valuesString = null;
						for (String currValue : values) {
							if (valuesString == null) {
								valuesString = currValue;
							} else {
								valuesString = valuesString.concat(";" + currValue);
							}
						}
						feedback.debug("getParameterMap: key-" + currEntry.getKey() + " value-"
								+ valuesString);
					}
				}
			} 
			catch (Exception ex){
				parameterMap = Collections.emptyMap();
			}
			return parameterMap;
		} 
		return Collections.emptyMap();
	}

	/**
	 * Only non-null stored values are copied. A missing query or method is fetched again through
	 * the resolver, and that result is put as it is, null included. Application Name is the
	 * user-configured name, or "SimpleFramework" if none is set.
	 */
	public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map parameters) {
		setMapParameters("SimpleFramework.HttpURI.Path.Key", "URL", invocationData, parameters);
		setMapParameters("SimpleFramework.HttpURI.Protocol.Key", "Scheme", invocationData, parameters);
		setMapParameters("SimpleFramework.HttpURI.Query.Key", "URL Query", invocationData, parameters);
		String query = (String) parameters.get("URL Query");
		if(query == null){
			parameters.put("URL Query", dataResolver.getQuery(agent,invocationData));    			
		}
		setMapParameters("SimpleFramework.HttpURI.Method.Key", "HTTP Method", invocationData, parameters);
		String httpMethod = (String) parameters.get("HTTP Method");
		if (httpMethod == null) {
			parameters.put("HTTP Method",
					dataResolver.getHttpMethod(agent, invocationData));
		}
		String appName = frontendURLGroupingHelper.getUserConfiuguredAppName();
		if (appName != null && appName.length() > 0) {
			parameters.put("Application Name", appName);
		} else {
			parameters.put("Application Name", "SimpleFramework");
		}
		
	}

	/**
	 * Copies one invocation value into the parameter map under a display name. The stored value
	 * must be a String, or the cast throws.
	 */
	private void setMapParameters(String key, String parameterKey, InvocationData invocationData, Map parameters) {
		String value = (String) invocationData.get(key);
		if (value != null) {
			parameters.put(parameterKey, value);
		}
	}
}
