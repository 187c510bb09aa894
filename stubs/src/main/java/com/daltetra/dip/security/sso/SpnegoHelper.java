// Stand-in for the platform's SPNEGO/Kerberos login helper: not available here, it never authenticates anyone.
package com.daltetra.dip.security.sso;

import com.daltetra.dip.security.SSOSettings;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;

import net.sourceforge.spnego.SpnegoHttpServletResponse;
import net.sourceforge.spnego.SpnegoPrincipal;

public class SpnegoHelper {
    public static final String NOT_AVAILABLE = "SPNEGO login is not available in this build";

    public static class SPNEGOAuthenticationBadRequest extends Exception {
        private static final long serialVersionUID = 1L;

        public SPNEGOAuthenticationBadRequest(String message) {
            super(message);
        }
    }

    /** The browser must answer a Negotiate challenge first. */
    public static class SPNEGONegotiationPending extends Exception {
        private static final long serialVersionUID = 1L;

        public SPNEGONegotiationPending(String message) {
            super(message);
        }
    }

    public static class SPNEGOAuthenticationFailure extends Exception {
        private static final long serialVersionUID = 1L;

        public SPNEGOAuthenticationFailure(String message) {
            super(message);
        }
    }

    private final SSOSettings settings;
    private final File loginConf;

    public SpnegoHelper(SSOSettings settings, File loginConf) {
        this.settings = settings;
        this.loginConf = loginConf;
    }

    public SpnegoPrincipal authenticate(HttpServletRequest req, SpnegoHttpServletResponse resp)
            throws SPNEGOAuthenticationBadRequest, SPNEGONegotiationPending, SPNEGOAuthenticationFailure {
        throw new SPNEGOAuthenticationFailure(NOT_AVAILABLE);
    }
}
