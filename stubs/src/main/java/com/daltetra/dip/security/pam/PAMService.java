// Stand-in for the platform's PAM bridge: not available here, every check fails.
package com.daltetra.dip.security.pam;

import com.daltetra.dip.security.auth.ServerAuthenticationFailure;

import org.springframework.stereotype.Service;

@Service
public class PAMService {
    public static final String NOT_AVAILABLE = "PAM authentication is not available in this build";

    public boolean authenticate(PAMSettings settings, String login, String password) throws ServerAuthenticationFailure {
        throw new ServerAuthenticationFailure(NOT_AVAILABLE);
    }
}
