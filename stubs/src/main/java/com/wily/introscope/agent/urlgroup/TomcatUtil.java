// Stand-in of the monitoring agent (not the real one): query string parsing.
package com.wily.introscope.agent.urlgroup;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Map;

public class TomcatUtil {
	/** Puts each name's decoded values, in order, into the map as a String[]. */
	public static void parseParameters(Map map, String query, String encoding) throws UnsupportedEncodingException {
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int equals = pair.indexOf('=');
			String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), encoding);
			String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), encoding);
			String[] values = (String[]) map.get(name);
			values = values == null ? new String[1] : Arrays.copyOf(values, values.length + 1);
			values[values.length - 1] = value;
			map.put(name, values);
		}
	}
}
