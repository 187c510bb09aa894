// Stand-in for the platform's filter that notes when a call entered the server.
package com.daltetra.dip.server;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;

public class EarlyCallTimingStartFilter implements Filter {
    /** Request attribute: System.nanoTime() when the call entered the first filter */
    public static final String START_ATTRIBUTE = "dku.call.startNanos";

    public static Long getStartNanos(ServletRequest request) {
        Object o = request.getAttribute(START_ATTRIBUTE);
        return o instanceof Long l ? l : null;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (request.getAttribute(START_ATTRIBUTE) == null) {
            request.setAttribute(START_ATTRIBUTE, System.nanoTime());
        }
        chain.doFilter(request, response);
    }
}
