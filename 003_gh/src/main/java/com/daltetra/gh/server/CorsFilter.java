/*
 * Adds CORS response headers when the request's Origin is allowed by the CORS settings, then
 * always passes the request down the filter chain. The settings are fetched from the
 * GeneralSettingsDAO bean on every request, so changes apply without a restart.
 * doesOriginMatchCorsFilter decides whether any header is written.
 */
package com.daltetra.gh.server;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.google.common.base.Joiner;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Set;

import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component("CorsFilter")
public class CorsFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {

        final GeneralSettingsDAO generalSettingsDAO = SpringUtils.getBean(GeneralSettingsDAO.class);

        // Browsers send Origin on cross-origin requests; when it is absent, no CORS header is
        // added.
        final String origin = request.getHeader("Origin");
        final GeneralSettingsDAO.CorsSettings corsSettings = generalSettingsDAO.getUnsafeAutoTXN().corsSettings;


        if (doesOriginMatchCorsFilter(origin, corsSettings.accessControlAllowOriginRegExps)) {
            // The exact request origin is echoed back rather than "*". Each optional header below
            // is added only when its setting is non-empty, non-null or true.
            response.addHeader("Access-Control-Allow-Origin", origin);
            if(corsSettings.accessControlAllowHeaders.size() > 0) {
                response.addHeader("Access-Control-Allow-Headers", Joiner.on(", ").join(corsSettings.accessControlAllowHeaders));
            }
            if(corsSettings.accessControlAllowMethods.size() > 0) {
                response.addHeader("Access-Control-Allow-Methods", Joiner.on(", ").join(corsSettings.accessControlAllowMethods));
            }
            if(corsSettings.accessControlExposeHeaders.size() > 0) {
                response.addHeader("Access-Control-Expose-Headers", Joiner.on(", ").join(corsSettings.accessControlExposeHeaders));
            }
            if(corsSettings.accessControlMaxAge != null) {
                response.addHeader("Access-Control-Max-Age", String.valueOf(corsSettings.accessControlMaxAge));
            }
            if(corsSettings.accessControlAllowCredentials) {
                response.addHeader("Access-Control-Allow-Credentials", "true");
            }
        }

        filterChain.doFilter(request, response);
    }

    /**
     * A "*" entry accepts any non-null origin. Otherwise each entry is a regular expression that
     * must match the whole origin string, because String.matches is anchored at both ends; a
     * pattern covering only the host part therefore fails.
     */
    private boolean doesOriginMatchCorsFilter(String origin, Set<String> accessControlAllowOrigin) {
        if (origin == null) {
            return false;
        }
        if (accessControlAllowOrigin.contains("*")) return true;
        for (String corsOriginRegExp : accessControlAllowOrigin) {
            if (origin.matches(corsOriginRegExp)) {
                return true;
            }
        }
        return false;
    }
}
