/*
 * Holds the module that tags SimpleFramework log lines and the default HTTP and HTTPS ports, 80
 * and 443.
 */
package com.ca.apm.agent.extension.simpleframework;

import com.wily.util.feedback.Module;

public class SimpleFrameworkConstants {
	public static final Module SIMPLEFRAMEWORK_MODULE = new Module("SimpleFramework");
	public static final int SIMPLEFRAMEWORK_DEFAULT_HTTP_PORT_INT = 80;
	public static final int SIMPLEFRAMEWORK_DEFAULT_HTTPS_PORT_INT = 443;
}
