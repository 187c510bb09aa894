/*
 * Servlet filter that adds CORS response headers when the request's Origin matches the configured
 * allow list, reading the settings from GeneralSettingsDAO on every request. Requests are never
 * blocked here: the chain always continues whether or not the origin matched.
 */
package com.daltetra.gh.server;

import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.google.common.base.Joiner;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component(value = "CorsFilter")
public class CorsFilter extends OncePerRequestFilter {
    @Autowired
    GeneralSettingsDAO generalSettingsDAO;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {  
        /**
         * First, determine if the origin is accepted or not and add the corresponding answer headers if ok
         */
        String origin = request.getHeader("Origin");
        // Because the settings are read on each request, a change to the CORS settings takes
        // effect on the next request.
        GeneralSettingsDAO.CorsSettings corsSettings = generalSettingsDAO.getUnsafeAutoTXN().corsSettings;
        
        if (doesOriginMatchCorsFilter(origin, corsSettings.accessControlAllowOriginRegExps)) {
            // Echoes the request's own Origin rather than a wildcard, even when the allow list
            // contains "*".
            response.addHeader("Access-Control-Allow-Origin", origin);
            // Each optional header is sent only when its setting is non-empty, or non-null for max
            // age; list values are joined with ", ".
            if (corsSettings.accessControlAllowHeaders.size() > 0) {
                response.addHeader("Access-Control-Allow-Headers", Joiner.on(", ").join(corsSettings.accessControlAllowHeaders));
            }
            if (corsSettings.accessControlAllowMethods.size() > 0) {
                response.addHeader("Access-Control-Allow-Methods", Joiner.on(", ").join(corsSettings.accessControlAllowMethods));
            }
            if (corsSettings.accessControlExposeHeaders.size() > 0) {
                response.addHeader("Access-Control-Expose-Headers", Joiner.on(", ").join(corsSettings.accessControlExposeHeaders));
            }
            if (corsSettings.accessControlMaxAge != null) {
                response.addHeader("Access-Control-Max-Age", String.valueOf(corsSettings.accessControlMaxAge));
            }
            if (corsSettings.accessControlAllowCredentials) {
                response.addHeader("Access-Control-Allow-Credentials", "true");
            }
        }
        
        filterChain.doFilter(request, response);
    }
    
    private boolean doesOriginMatchCorsFilter(String origin, Set<String> accessControlAllowOrigin) {
        if (origin == null) {
            // Not a CORS request
            return false;
        }
        
        // The literal "*" is checked before any regex because on its own it is not a valid Java
        // pattern and would throw PatternSyntaxException.
        if (accessControlAllowOrigin.contains("*")) {
            return true;
        }
        
        for (String corsOriginRegExp : accessControlAllowOrigin) {
            // String.matches requires the pattern to cover the whole origin, so a pattern that
            // matches only a prefix of the origin does not accept it.
            if (origin.matches(corsOriginRegExp)) {
                return true;
            }
        }
        
        return false;
    }
}
