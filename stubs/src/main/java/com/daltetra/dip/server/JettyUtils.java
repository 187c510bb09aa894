// Stand-in for the platform's Jetty helpers: HTTP configuration and handler tree of the server.
package com.daltetra.dip.server;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.StatisticsHandler;

public class JettyUtils {
    /** No server version in responses, room for large headers (cookies, tokens) */
    public static HttpConfiguration createHttpConfiguration() {
        HttpConfiguration conf = new HttpConfiguration();
        conf.setSendServerVersion(false);
        conf.setSendXPoweredBy(false);
        conf.setRequestHeaderSize(64 * 1024);
        conf.setResponseHeaderSize(64 * 1024);
        return conf;
    }

    /** Serves the servlet context, behind a statistics handler so that stopping waits for calls in progress */
    public static void addHandlers(Server server, ServletContextHandler servletContextHandler) {
        StatisticsHandler stats = new StatisticsHandler();
        stats.setHandler(servletContextHandler);
        server.setHandler(stats);
        server.setStopTimeout(10000);
    }
}
