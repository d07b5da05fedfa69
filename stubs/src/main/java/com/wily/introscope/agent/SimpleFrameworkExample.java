// Example that does the monitoring agent's part (a stand-in, not the real agent): a Simple
// Framework server on localhost whose container answers with a short text, with both tracers of
// the extension applied around each handle call. The agent's configuration comes from the
// system properties; each finished call prints one line.
package com.wily.introscope.agent;

import com.ca.apm.agent.extension.simpleframework.SimpleFrameworkCorrelationTracer;
import com.ca.apm.agent.extension.simpleframework.SimpleFrameworkFrontendTracer;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ProbeInformation;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.util.properties.AttributeListing;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.core.Container;
import org.simpleframework.http.core.ContainerSocketProcessor;
import org.simpleframework.transport.connect.Connection;
import org.simpleframework.transport.connect.SocketConnection;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

public class SimpleFrameworkExample implements Container {
	private final Container container;
	private final ProbeInformation probeInformation;
	private final ASingleInstanceTracerFactory[] tracers;
	/** The tracers already tracing a call of this instance on the current thread. */
	private final ThreadLocal<Set<Object>> tracing = ThreadLocal.withInitial(HashSet::new);

	/** The traced container: it answers each request with a short text. */
	public static class TextContainer implements Container {
		public void handle(Request request, Response response) {
			try {
				PrintStream body = response.getPrintStream();
				body.println("Hello from " + request.getPath());
				body.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public SimpleFrameworkExample(IAgent agent, Container container) {
		this.container = container;
		ProbeIdentification probe = new ProbeIdentification(container.getClass());
		probeInformation = new ProbeInformation(probe);
		tracers = new ASingleInstanceTracerFactory[] {
				new SimpleFrameworkCorrelationTracer(agent, new AttributeListing("Correlation"), probe, container),
				new SimpleFrameworkFrontendTracer(agent, new AttributeListing("Frontends|Apps"), probe, container) };
	}

	public void handle(Request request, Response response) {
		InvocationData data = new InvocationData(probeInformation, new Object[] { request, response });
		boolean[] started = new boolean[tracers.length];
		for (int i = 0; i < tracers.length; i++) {
			ASingleInstanceTracerFactory tracer = tracers[i];
			started[i] = !tracer.ITracerFactory_isShutoff()
					&& (tracer.ITracerFactory_getReentrancyLevel() != ReentrancyLevel.kInstance || tracing.get().add(tracer));
			if (started[i]) {
				tracer.ITracer_startTrace(i, data);
			}
		}
		try {
			container.handle(request, response);
		} finally {
			for (int i = tracers.length - 1; i >= 0; i--) {
				if (started[i]) {
					tracers[i].ITracer_finishTrace(i, data);
					tracing.get().remove(tracers[i]);
				}
			}
		}
	}

	/** Starts the server; one worker thread, so the calls are traced one after another on one thread. */
	public static Connection start(IAgent agent, int port) throws IOException {
		Connection connection = new SocketConnection(
				new ContainerSocketProcessor(new SimpleFrameworkExample(agent, new TextContainer()), 1));
		connection.connect(new InetSocketAddress("localhost", port));
		return connection;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		start(new StandInAgent(System.getProperties(), System.out), port);
		System.out.println("Listening on http://localhost:" + port + "/");
	}
}
