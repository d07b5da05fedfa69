// Stand-in of the monitoring agent (not the real one): the parameters handed to a tracer.
package com.wily.util.properties;

public class AttributeListing {
	private final String metricName;

	public AttributeListing(String metricName) {
		this.metricName = metricName;
	}

	public String getMetricName() {
		return metricName;
	}
}
