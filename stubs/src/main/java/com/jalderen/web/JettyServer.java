// Stand-in for the maker's framework (com.jalderen): real Jetty 9.4 serving a webapp folder
// whose WEB-INF/web.xml names the web extensions.
package com.jalderen.web;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

public class JettyServer {
	private final Server server;

	public JettyServer(String webappDir, int port, String contextPath) {
		server = new Server(port);
		WebAppContext context = new WebAppContext(webappDir, contextPath);
		context.setParentLoaderPriority(true);
		context.setThrowUnavailableOnStartupException(true);
		server.setHandler(context);
	}

	public void start() {
		try {
			server.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
