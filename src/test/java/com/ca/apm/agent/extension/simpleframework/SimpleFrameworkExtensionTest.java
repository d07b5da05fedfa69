package com.ca.apm.agent.extension.simpleframework;

import static org.junit.jupiter.api.Assertions.*;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.SimpleFrameworkExample;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ProbeInformation;
import com.wily.util.properties.AttributeListing;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.simpleframework.http.parse.PathParser;
import org.simpleframework.transport.connect.Connection;

class SimpleFrameworkExtensionTest {
	/**
	 * One call exactly as the agent's recordCall received it.
	 */
	record Call(String name, Map parameters, String correlationId) {}

	private static final String PORT_KEY = "SimpleFramework.HttpURI.Port.Key";
	/**
	 * The server's worker thread fills this queue and the test thread drains it, so send can wait
	 * for calls recorded on the other thread.
	 */
	private final BlockingQueue<Call> calls = new LinkedBlockingQueue<>();
	/**
	 * Prints to a null stream, so the direct resolver and tracer calls log nothing.
	 */
	private final IAgent quietAgent = new StandInAgent(new Properties(), new PrintStream(OutputStream.nullOutputStream()));
	private Connection server;
	private int port;

	/** Starts the example's server with the agent configured by name-value pairs. */
	private void start(String... settings) throws Exception {
		Properties configuration = new Properties();
		// Settings come in name-value pairs, for example start("agent.appName", "Shop") sets one
		// property; an odd count fails at settings[i + 1] with an index error.
		for (int i = 0; i < settings.length; i += 2) {
			configuration.setProperty(settings[i], settings[i + 1]);
		}
		// Logs still go to System.out, but each recorded call goes to the queue instead of being
		// printed.
		IAgent agent = new StandInAgent(configuration, System.out) {
			@Override
			public void IAgent_recordCall(String name, long elapsedMillis, Map parameters, String correlationId) {
				calls.add(new Call(name, parameters, correlationId));
			}
		};
		// Binding port 0 lets the system pick a free port; the socket closes at the end of the
		// try, so the example can bind that port next.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		server = SimpleFrameworkExample.start(agent, port);
	}

	@AfterEach
	void stop() throws Exception {
		// Tests that call the tracer or resolver directly never call start, so server stays null.
		if (server != null) {
			server.close();
		}
	}

	/**
	 * The request ends with its last header line and no blank line; send adds the blank line when
	 * it joins the requests.
	 */
	private String get(String target, String headers) {
		return "GET " + target + " HTTP/1.1\r\nHost: localhost:" + port + "\r\n" + headers;
	}

	/** Sends the requests on one connection, the last closing it, and returns their recorded calls. */
	private List<Call> send(String... requests) throws Exception {
		try (Socket socket = new Socket("localhost", port)) {
			// Joining with CRLF puts the blank line after each request but the last, and the last
			// gets Connection: close. For example, two gets write "GET /a ...Host...\r\n\r\nGET /b
			// ...Host...\r\nConnection: close\r\n\r\n" as pipelined requests.
			socket.getOutputStream().write((String.join("\r\n", requests) + "Connection: close\r\n\r\n").getBytes());
			// Returns only once the server closes the connection after the last response, so every
			// call has finished by then.
			socket.getInputStream().readAllBytes();
		}
		List<Call> recorded = new ArrayList<>();
		for (String request : requests) {
			// A call that never arrives gives null after 5 seconds, so the assertion fails instead
			// of hanging. The order matches the requests because the server has one worker thread.
			recorded.add(calls.poll(5, TimeUnit.SECONDS));
		}
		return recorded;
	}

	private String name(String hostedOn, String url) {
		return "Frontends|Apps|SimpleFramework-TextContainer hosted on " + hostedOn + "|URLs|" + url;
	}

	private InvocationData data(Object... parameters) {
		return new InvocationData(new ProbeInformation(new ProbeIdentification(getClass())), parameters);
	}

	private SimpleFrameworkFrontendTracer tracer() {
		return new SimpleFrameworkFrontendTracer(quietAgent, new AttributeListing("Frontends|Apps"),
				new ProbeIdentification(getClass()), null);
	}

	@Test
	void namesEachRequestsFrontendMetricFromPortAndPath() throws Exception {
		start();
		// The query is left out of the metric name, so /orders?id=7 is named by its path /orders
		// alone.
		List<Call> recorded = send(get("/orders?id=7", ""), get("/items", ""));
		assertEquals(name("" + port, "/orders"), recorded.get(0).name());
		assertEquals(name("" + port, "/items"), recorded.get(1).name());
	}

	@Test
	void addsTheTraceParametersWithTheConfiguredApplicationName() throws Exception {
		start("agent.appName", "Shop");
		Call call = send(get("/orders?id=7", "")).get(0);
		assertTrue(call.name().startsWith("Frontends|Apps|Shop-TextContainer hosted on "), call.name());
		assertEquals(Map.of("URL", "/orders", "Scheme", "http", "URL Query", "id=7", "HTTP Method", "GET",
				"Application Name", "Shop"), call.parameters());
	}

	@Test
	void namesGroupedURLsByTheirGroup() throws Exception {
		// The rules are tried in order. /orders/7 starts with /orders, so it is named Orders.
		// /search?q=x has q, so it takes the default name search. /search?page=2 lacks q and
		// /other matches no prefix, so both fall back to their path.
		start("agent.urlGroups", "orders,search", "agent.urlGroup.orders.path", "/orders",
				"agent.urlGroup.orders.name", "Orders", "agent.urlGroup.search.path", "/search",
				"agent.urlGroup.search.param", "q");
		List<Call> recorded = send(get("/orders/7", ""), get("/search?q=x", ""), get("/search?page=2", ""),
				get("/other", ""));
		assertEquals(name("" + port, "Orders"), recorded.get(0).name());
		assertEquals(name("" + port, "search"), recorded.get(1).name());
		assertEquals(name("" + port, "/search"), recorded.get(2).name());
		assertEquals(name("" + port, "/other"), recorded.get(3).name());
	}

	@Test
	void takesTheCorIDHeaderAsTheCallsCorrelationId() throws Exception {
		start();
		// A CorID header with an empty value gives no correlation ID, just as a missing header
		// does.
		List<Call> recorded = send(get("/a", "CorID: abc-123\r\n"), get("/a", "CorID: \r\n"), get("/a", ""));
		assertEquals("abc-123", recorded.get(0).correlationId());
		assertNull(recorded.get(1).correlationId());
		assertNull(recorded.get(2).correlationId());
	}

	@Test
	void takesHostAndPortFromTheSocketOrKeepsTheDefaultPort() throws Exception {
		// The group matches only when a host is known.
		start("agent.urlGroups", "orders", "agent.urlGroup.orders.path", "/orders");
		// An HTTP/1.0 request has no Host header, and the port is the server's own port. In the
		// next two requests a Host without a port, or with an empty one, gives 80.
		assertEquals(name("" + port, "orders"), send("GET /orders HTTP/1.0\r\n").get(0).name());
		assertEquals(name("80", "orders"), send("GET /orders HTTP/1.1\r\nHost: name:\r\n").get(0).name());
		assertEquals(name("80", "orders"), send("GET /orders HTTP/1.1\r\nHost: name\r\n").get(0).name());
	}

	/**
	 * Passed to the resolver in place of a real request: it is secure, its getValue gives "name"
	 * for any header, and its path is /pay.
	 */
	public static class SecureRequest {
		public boolean isSecure() {
			return true;
		}

		public String getValue(String name) {
			return "name";
		}

		public Object getPath() {
			return new PathParser("/pay");
		}
	}

	@Test
	void resolvesSecureRequestsAndSkipsCallsWithoutAResponse() {
		ISimpleFrameworkDataResolver resolver = SimpleFrameworkDataResolver.getInstance();
		// With a second invocation parameter present, even a null one, the secure request gives
		// https and port 443.
		InvocationData secure = data(new SecureRequest(), null);
		resolver.parseURLInfo(quietAgent, secure);
		assertEquals("https", secure.get("SimpleFramework.HttpURI.Protocol.Key"));
		assertEquals(443, secure.get(PORT_KEY));
		assertEquals("/pay", secure.get("SimpleFramework.HttpURI.Path.Key"));

		// With only one invocation parameter, nothing is resolved and the method and query are
		// null.
		InvocationData single = data(new SecureRequest());
		resolver.parseURLInfo(quietAgent, single);
		assertNull(single.get("SimpleFramework.HttpURI.Protocol.Key"));
		assertNull(resolver.getHttpMethod(quietAgent, single));
		assertNull(resolver.getQuery(quietAgent, single));
	}

	@Test
	void parsesQueryParameters() {
		SimpleFrameworkFrontendTracer tracer = tracer();
		// A repeated name keeps its values in order, and %20 decodes to a space; null and empty
		// queries give empty maps.
		Map parameters = tracer.getParameterMap("a=1&b=x%20y&a=2");
		assertArrayEquals(new String[] { "1", "2" }, (String[]) parameters.get("a"));
		assertArrayEquals(new String[] { "x y" }, (String[]) parameters.get("b"));
		assertTrue(tracer.getParameterMap(null).isEmpty());
		assertTrue(tracer.getParameterMap("").isEmpty());
	}

	@Test
	void turnsAColonInTheNameIntoPercentButStoresItAsIs() {
		// The invocation parameters are plain strings; naming reads only the port and path keys
		// put below.
		InvocationData call = data("request", "response");
		call.put(PORT_KEY, 8080);
		call.put("SimpleFramework.HttpURI.Path.Key", "/a:b");
		String name = tracer().getComponentName(call);
		assertTrue(name.endsWith("|URLs|/a%b"), name);
		assertEquals("/a:b", call.get("SimpleFramework.HttpURI.Url.normalized.Key"));
	}

	/**
	 * Port "not a number" makes naming fail. A success after 99 failures ends the run, so naming
	 * keeps working. A run of 100 failures sets the give-up flag, and after that the name is just
	 * the formatted parameterized name.
	 */
	@Test
	void givesUpNamingAfterAHundredFailuresInARow() {
		SimpleFrameworkFrontendTracer tracer = tracer();
		InvocationData failing = data("request", "response");
		failing.put(PORT_KEY, "not a number");
		InvocationData good = data("request", "response");
		good.put(PORT_KEY, 8080);
		try {
			for (int i = 0; i < 99; i++) {
				tracer.getComponentName(failing);
			}
			tracer.getComponentName(good);
			for (int i = 0; i < 99; i++) {
				tracer.getComponentName(failing);
			}
			assertTrue(tracer.getComponentName(good).contains(" hosted on 8080|URLs|"));
			for (int i = 0; i < 100; i++) {
				tracer.getComponentName(failing);
			}
			assertEquals(tracer.formatParameterizedName(good), tracer.getComponentName(good));
		} finally {
			// The give-up flag is static, so it is cleared for later tests. Then one good call is
			// named, which, as a success after 99 failures did above, ends the run of failures.
			SimpleFrameworkFrontendTracer.haveGivenUpGettingCompName = false;
			tracer.getComponentName(good);
		}
	}
}
