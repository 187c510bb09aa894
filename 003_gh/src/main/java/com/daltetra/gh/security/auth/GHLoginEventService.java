/*
 * Records login outcomes for the platform's login-event hook. Failed attempts and password or SSO
 * successes update the user's last-login activity record with a success flag and emit a
 * login-failure or login-success audit event. No-login successes emit only the audit event.
 * Password and SSO successes share one private path, so both are recorded the same way.
 */
package com.daltetra.gh.security.auth;

import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.dao.UsersActivityDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.DkuLoginEventService;
import com.daltetra.gh.server.services.PubSubService;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GHLoginEventService implements DkuLoginEventService {
    private final AuditTrailService auditTrailService;
    private final UsersActivityDAO usersActivityDAO;
    private final PubSubService pubSubService;

    @Autowired
    public GHLoginEventService(AuditTrailService auditTrailService, UsersActivityDAO usersActivityDAO, PubSubService pubSubService) {
        this.auditTrailService = auditTrailService;
        this.usersActivityDAO = usersActivityDAO;
        this.pubSubService = pubSubService;
    }

    @Override
    public void onLoginError(String dkuUserLoginCandidate) {
        // Only the typed login string is available here, so both the activity record and the audit
        // event carry it; false marks the attempt as failed.
        usersActivityDAO.updateUserLastLogin(dkuUserLoginCandidate, false);
        auditTrailService.generic("login-failure").with("login", dkuUserLoginCandidate).emit();
    }

    @Override
    public void onPasswordBasedLoginSuccess(HttpServletRequest req, DkuUser dkuUser) throws Exception {
        onLoginSuccess(dkuUser);
    }

    @Override
    public void onSSOLoginSuccess(DkuUser dkuUser) {
        onLoginSuccess(dkuUser);
    }

    /**
     * Common success path for password and SSO logins; true marks the last login as successful.
     */
    private void onLoginSuccess(DkuUser dkuUser) {
        usersActivityDAO.updateUserLastLogin(dkuUser.getLogin(), true);

        auditTrailService.generic("login-success").with("login", dkuUser.getLogin()).emit();
    }

    @Override
    public void onNoLoginLoginSuccess(DkuUser dkuUser) {
        // Emits the success audit event without touching the last-login activity record.
        auditTrailService.generic("login-success").with("login", dkuUser.getLogin()).emit();
    }

    @Override
    public void onLogout(AuthCtx user) {

    }
}
