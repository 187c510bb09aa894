// Stand-in for the platform's login event hooks (audit, last-login tracking).
package com.daltetra.dip.security.auth;

import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.security.AuthCtx;

import jakarta.servlet.http.HttpServletRequest;

public interface DkuLoginEventService {
    void onLoginError(String dkuUserLoginCandidate);

    void onPasswordBasedLoginSuccess(HttpServletRequest req, DkuUser dkuUser) throws Exception;

    void onSSOLoginSuccess(DkuUser dkuUser);

    void onNoLoginLoginSuccess(DkuUser dkuUser);

    void onLogout(AuthCtx user);
}
