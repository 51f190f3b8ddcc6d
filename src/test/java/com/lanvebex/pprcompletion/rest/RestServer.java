/*
 * Starts Jetty on a port picked when the server starts and serves the Jersey application there.
 * post() sends one JSON request with the JDK HttpClient. close() stops the server, so tests open
 * it in try-with-resources.
 */
package com.lanvebex.pprcompletion.rest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.servlet.ServletContainer;

/** Serves ApplicationConfig under its application path on a free local port, as the web container does. */
final class RestServer implements AutoCloseable {
	/**
	 * Port 0 lets the operating system pick a free port, which post() reads back from the
	 * connector.
	 */
	private final Server server = new Server(new java.net.InetSocketAddress("localhost", 0));

	RestServer() throws Exception {
		ServletContextHandler handler = new ServletContextHandler();
		handler.addServlet(new ServletHolder(new ServletContainer(new ApplicationConfig())),
				ApplicationConfig.class.getAnnotation(jakarta.ws.rs.ApplicationPath.class).value() + "/*");
		server.setHandler(handler);
		server.start();
	}

	HttpResponse<String> post(String path, String body) throws Exception {
		// The Server built from an address has a single connector, at index 0.
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		// The prefix before path is written out here, so it must agree with the mapped application
		// path and the resources' paths.
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/resources/delmia/pprcompletion" + path))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	@Override
	public void close() throws Exception {
		server.stop();
	}
}
