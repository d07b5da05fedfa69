/*
 * Reads URL parts from a request object by reflection and stores them in the invocation data under
 * SimpleFramework.HttpURI keys for the frontend tracer. One shared instance serves every caller
 * and keeps no per-request state, so all results pass through the InvocationData given to it. Each
 * public method acts only when the invocation has at least two parameters, and treats parameter 0
 * as the request. Exceptions are logged to module feedback instead of being thrown.
 */
package com.ca.apm.agent.extension.simpleframework;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.Module;

import java.net.InetAddress;
import java.nio.channels.SocketChannel;

public class SimpleFrameworkDataResolver implements ISimpleFrameworkDataResolver {
	private static Module module = SimpleFrameworkConstants.SIMPLEFRAMEWORK_MODULE;
	/**
	 * Created eagerly when the class loads. The private constructor keeps this the only instance
	 * that getInstance hands out.
	 */
	private static final ISimpleFrameworkDataResolver instance = new SimpleFrameworkDataResolver();
	
	private SimpleFrameworkDataResolver() {
		super();
	}

	public static ISimpleFrameworkDataResolver getInstance(){
		return instance;
	}

	/**
	 * Steps run in order and stop at the first failure, so keys written earlier remain. Protocol
	 * and default port come from isSecure, the Host value can then replace the port, and the path
	 * comes last. For example, a secure request with Host "shop:8443" stores https, host shop and
	 * port 8443, which overwrites the default HTTPS port.
	 */
	public void parseURLInfo(IAgent agent, InvocationData invocationData) {
		if (invocationData.getInvocationParameterCount() >= 2) {
			Object request = invocationData.getInvocationParameterAsObject(0);
			try {

				// requireNonNull throws, so a null here jumps to the catch and every key not yet
				// written stays unset.
				requireNonNull(request);
				Object isSecure = ReflectionUtils.invokeMethodOnObject(request, "isSecure", new Class[] {},
								new Object[] {});
				requireNonNull(isSecure);
				if ((Boolean) isSecure) {
					invocationData.put("SimpleFramework.HttpURI.Protocol.Key", "https");
					invocationData.put("SimpleFramework.HttpURI.Port.Key",
							SimpleFrameworkConstants.SIMPLEFRAMEWORK_DEFAULT_HTTPS_PORT_INT);
				} else {
					invocationData.put("SimpleFramework.HttpURI.Protocol.Key", "http");
					invocationData.put("SimpleFramework.HttpURI.Port.Key",
							SimpleFrameworkConstants.SIMPLEFRAMEWORK_DEFAULT_HTTP_PORT_INT);
				}

				// Host value has the form host:port
				String[] hostPortData = new String[2];
				hostPortData[0] = null;
				// -1 means no port was found, so the default port written above stays unless a
				// lookup supplies a real one.
				hostPortData[1] = "-1";
				getHostAndPortDetails(request, agent, hostPortData);

				// Port text that is not a number throws NumberFormatException here. The catch logs
				// it, and host and path are left unset.
				int port = Integer.parseInt(hostPortData[1]);
				String host = hostPortData[0];
				if (host != null) {
					invocationData.put("SimpleFramework.HttpURI.Host.Key", host);
				}
				if (port > -1) {
					invocationData.put("SimpleFramework.HttpURI.Port.Key", port);
				}
									

				// The path object's own getPath supplies the string that is stored under the path
				// key.
				Object path = ReflectionUtils.invokeMethodOnObject(request, "getPath", new Class[] {},
								new Object[] {});
				requireNonNull(path);
				Object strPath = ReflectionUtils.invokeMethodOnObject(path, "getPath", new Class[] {},
								new Object[] {});
				requireNonNull(strPath);
				invocationData.put("SimpleFramework.HttpURI.Path.Key", strPath);
			} catch (Exception ex) {
				agent.IAgent_getModuleFeedback().error(module, "ParseURLInfo() : Unable to get URL Information", ex);
			}
		}

	}

	/**
	 * Stores the request method, read by reflection, under the method key. A missing request, a
	 * missing method or too few parameters gives null.
	 */
	public String getHttpMethod(IAgent agent, InvocationData invocationData){
		String httpMethod = null;
        if (invocationData.getInvocationParameterCount() >= 2){
    		Object request = invocationData.getInvocationParameterAsObject(0);
    		try {    			
    			Object method = (request != null?ReflectionUtils.invokeMethodOnObject(request, "getMethod", new Class[]{}, new Object[]{}):null);
	        	httpMethod = (method != null? (String)invocationData.put("SimpleFramework.HttpURI.Method.Key", method):null);
	        	
    		}  catch(Exception e){
    			agent.IAgent_getModuleFeedback().error(module, "getHttpMethod() : Unable to fetch HTTP Method Information", e);
    		}
        }
        return httpMethod;
	}
	
	
	public String getQuery(IAgent agent, InvocationData invocationData) {
		String queryString = null;	
		if (invocationData.getInvocationParameterCount() >= 2) {

			Object request = invocationData.getInvocationParameterAsObject(0);
			try {

				requireNonNull(request);
				Object query = ReflectionUtils.invokeMethodOnObject(request, "getQuery", new Class[] {},
								new Object[] {});
				requireNonNull(query);
				Object strQuery = ReflectionUtils.invokeMethodOnObject(query, "toString", new Class[] {},
								new Object[] {});
				
				// The text is returned even when it is empty, but only a non-empty query is
				// stored. A null getQuery result throws into the catch, and the method returns
				// null.
				queryString = (strQuery != null?(String)strQuery:null);
				if (queryString != null && queryString.length() > 0){
					invocationData.put("SimpleFramework.HttpURI.Query.Key",
									queryString);	
				}
					
			} catch (Exception ex) {
				agent.IAgent_getModuleFeedback().error(module, "getQuery() : Unable to fetch query Information", ex);
			}
		}
		return queryString;

	}

	/**
	 * "myhost:8080" gives host "myhost" and port "8080", and "myhost:" gives host "myhost" with
	 * port kept at "-1". A value with no colon, as on default ports, is taken whole as the host,
	 * with port kept at "-1". The socket fallback runs only when the Host value is null.
	 */
	private void getHostAndPortDetails(Object request, IAgent agent, String[] hostPort) {
		String hostPortData = null;
		try {
			Object hostAndPortDetails = ReflectionUtils.invokeMethodOnObject(request, "getValue",new Class[] {String.class}, new Object[]{"Host"});
			if (hostAndPortDetails != null) {				
				hostPortData = (String)hostAndPortDetails;
				int colonIndex = hostPortData.indexOf(':');
				if (colonIndex != -1) {
				  hostPort[0] = hostPortData.substring(0, colonIndex);
				  String strport = hostPortData.substring(colonIndex+1);
				  if(strport.length()>0)
					  hostPort[1] = strport;
				} else {
				  hostPort[0] = hostPortData;
				}										
		    }else{
		    	getHostAndPortFromSocketChannel(request, hostPort, agent);
		    }			           
	    }
		catch (Exception ex) {
			agent.IAgent_getModuleFeedback().error(module, "getHostAndPortDetails() : Unable to get Host and Port Information", ex);
		}
	}
	
	/**
	 * Used when the request has no Host value. It reads the request's channel field, calls
	 * getSocket on it and, if the result is a SocketChannel, takes the local address and local
	 * port of its socket, which is the server side of the connection. Any other result leaves both
	 * defaults untouched.
	 */
	private void getHostAndPortFromSocketChannel(Object request, String[] hostPort, IAgent agent){
		try{
			Object channel = ReflectionUtils.getFieldValueOfObject(request.getClass(), request, "channel");
	    	requireNonNull(channel);
	    	Object socket = ReflectionUtils.invokeMethodOnObject(channel, "getSocket", new Class[]{}, new Object[]{});
	    	if(socket instanceof SocketChannel){
	    		SocketChannel socketChannel = (SocketChannel) socket;
	    		InetAddress address = socketChannel.socket().getLocalAddress();
	    		if (address != null) {
				  hostPort[0] = address.getHostAddress();
				}	    		
				hostPort[1] = String.valueOf(socketChannel.socket().getLocalPort());
	    	}  	    	
		}
		catch (Exception ex) {
			agent.IAgent_getModuleFeedback().error(module, "getHostAndPortFromSocketChannel() : Unable to get Host and Port Information", ex);
		}	
	}

	/**
	 * Throws a checked Exception so that a null passes control to the caller's catch block.
	 */
	private void requireNonNull(Object obj) throws Exception {
		if (obj == null)
			throw new Exception("Object refernce can not be null");
	}
}
