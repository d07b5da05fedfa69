// Stand-in of the monitoring agent (not the real one): the parts of a URL that rules match.
package com.wily.introscope.agent.urlgroup;

import java.util.Map;

public class URLComponents {
	private final String protocol;
	private final String domain;
	private final int port;
	private final String path;
	private final Map parameterMap;

	public URLComponents(String protocol, String domain, int port, String path, Map parameterMap) {
		this.protocol = protocol;
		this.domain = domain;
		this.port = port;
		this.path = path;
		this.parameterMap = parameterMap;
	}

	public String getPath() {
		return path;
	}

	public Map getParameterMap() {
		return parameterMap;
	}

	public String toString() {
		return protocol + "://" + domain + ":" + port + path + " " + parameterMap.keySet();
	}
}
