// Stand-in for the third-party SPNEGO library's response wrapper (no registry serves that library).
package net.sourceforge.spnego;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

public class SpnegoHttpServletResponse extends HttpServletResponseWrapper {
    public SpnegoHttpServletResponse(HttpServletResponse response) {
        super(response);
    }
}
