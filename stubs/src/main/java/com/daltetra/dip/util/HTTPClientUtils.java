// Stand-in for the platform's HTTP helpers: decoding Basic credentials of a request.
package com.daltetra.dip.util;

import com.daltetra.dip.security.auth.APIAuthUtils;
import jakarta.servlet.http.HttpServletRequest;

public class HTTPClientUtils {
    /** The Basic credentials of the request's Authorization header, or null if absent or malformed. */
    public static APIAuthUtils.BasicCredential decodeAuth(HttpServletRequest req) {
        return APIAuthUtils.decodeBasic(req);
    }
}
