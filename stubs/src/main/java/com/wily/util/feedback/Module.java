// Stand-in of the monitoring agent (not the real one): a named module for log lines.
package com.wily.util.feedback;

public class Module {
	private final String name;

	public Module(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
