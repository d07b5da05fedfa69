// Stand-in of the monitoring agent (not the real one): URL groups and the URL clamp, read from
// the agent's configuration:
//   agent.appName                  the application name
//   agent.urlGroups                the group keys, comma-separated, tried in that order
//   agent.urlGroup.KEY.path        the path prefix a URL must start with (default /)
//   agent.urlGroup.KEY.param       a query parameter the URL must also have (optional)
//   agent.urlGroup.KEY.name        the group's name (default KEY)
//   agent.urlGroupClamp            how many distinct URLs are kept (default 1000)
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.urlgroup.URLComponents;
import com.wily.introscope.agent.urlgroup.URLMatchResult;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class FrontendURLGroupingHelper {
	private static final String CLAMPED_URL = "Default";
	private static FrontendURLGroupingHelper instance;
	private final String appName;
	private final List<Rule> rules = new ArrayList<Rule>();
	private final int clamp;
	private final Set<String> urls = new HashSet<String>();
	private boolean clampReported;

	private static class Rule {
		String pathPrefix;
		String queryParameter;
		String name;
	}

	private FrontendURLGroupingHelper(Properties configuration) {
		appName = configuration.getProperty("agent.appName");
		clamp = Integer.parseInt(configuration.getProperty("agent.urlGroupClamp", "1000"));
		for (String key : configuration.getProperty("agent.urlGroups", "").split(",")) {
			key = key.trim();
			if (key.length() > 0) {
				Rule rule = new Rule();
				rule.pathPrefix = configuration.getProperty("agent.urlGroup." + key + ".path", "/");
				rule.queryParameter = configuration.getProperty("agent.urlGroup." + key + ".param");
				rule.name = configuration.getProperty("agent.urlGroup." + key + ".name", key);
				rules.add(rule);
			}
		}
	}

	public static void initializeFrontendURLGroupingHelper(IAgent agent) {
		instance = new FrontendURLGroupingHelper(agent.IAgent_getConfiguration());
	}

	public static FrontendURLGroupingHelper getInstance() {
		return instance;
	}

	public String getUserConfiuguredAppName() {
		return appName;
	}

	public int getRuleContainerSize() {
		return rules.size();
	}

	public boolean hasQueryParams() {
		for (Rule rule : rules) {
			if (rule.queryParameter != null) {
				return true;
			}
		}
		return false;
	}

	/** The first rule that matches, else null. */
	public URLMatchResult matchFirstRule(URLComponents url) {
		for (Rule rule : rules) {
			if (url.getPath().startsWith(rule.pathPrefix)
					&& (rule.queryParameter == null || url.getParameterMap().containsKey(rule.queryParameter))) {
				return new URLMatchResult(rule.name, "UTF-8");
			}
		}
		return null;
	}

	/** Past the clamp, a URL not seen before is reported under one fixed name. */
	public synchronized String applyURLGroupClamp(String url, IModuleFeedbackChannel feedback) {
		if (urls.contains(url) || urls.size() < clamp) {
			urls.add(url);
			return url;
		}
		if (!clampReported) {
			clampReported = true;
			feedback.error(FrontendTracer.kModule, "URL clamp of " + clamp + " reached: new URLs are reported as "
					+ CLAMPED_URL);
		}
		return CLAMPED_URL;
	}
}
