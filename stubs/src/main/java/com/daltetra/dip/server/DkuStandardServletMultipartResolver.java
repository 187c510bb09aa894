// Stand-in for the platform's multipart resolver: servlet multipart parsing for POST and PUT uploads.
package com.daltetra.dip.server;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.web.multipart.support.StandardServletMultipartResolver;

public class DkuStandardServletMultipartResolver extends StandardServletMultipartResolver {
    @Override
    public boolean isMultipart(HttpServletRequest request) {
        String method = request.getMethod();
        return ("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method)) && super.isMultipart(request);
    }
}
