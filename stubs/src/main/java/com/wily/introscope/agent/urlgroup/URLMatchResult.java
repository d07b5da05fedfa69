// Stand-in of the monitoring agent (not the real one): the URL group a URL matched.
package com.wily.introscope.agent.urlgroup;

public class URLMatchResult {
	/** No group: its formatted name is null, so the path is used. */
	public static final URLMatchResult kNotMatched = new URLMatchResult(null, null);
	private final String formatted;
	private final String charEncoding;

	public URLMatchResult(String formatted, String charEncoding) {
		this.formatted = formatted;
		this.charEncoding = charEncoding;
	}

	public String getFormatted() {
		return formatted;
	}

	public String getCharEncoding() {
		return charEncoding;
	}
}
