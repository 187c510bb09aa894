/*
 * Reacts to login events by recording the outcome of the last login and emitting audit trail
 * entries. A failed login updates the last-login record with false and emits "login-failure" with
 * the attempted login. Password and SSO successes update it with true and emit "login-success". A
 * no-login success only emits the audit entry, and logout does nothing.
 */
package com.daltetra.gh.security.auth;

import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.dao.UsersActivityDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.DkuLoginEventService;
import com.daltetra.gh.server.services.PubSubService;

import javax.servlet.http.HttpServletRequest;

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
        // Only the attempted login string is known here, so both the activity record and the audit
        // entry use whatever login was tried.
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

    private void onLoginSuccess(DkuUser dkuUser) {
        usersActivityDAO.updateUserLastLogin(dkuUser.getLogin(), true);
        auditTrailService.generic("login-success").with("login", dkuUser.getLogin()).emit();
    }

    @Override
    public void onNoLoginLoginSuccess(DkuUser dkuUser) {
        // Unlike password and SSO logins, this path leaves the last-login record alone and only
        // writes the audit entry.
        auditTrailService.generic("login-success").with("login", dkuUser.getLogin()).emit();
    }

    @Override
    public void onLogout(AuthCtx user) {
        // put your code here if you want to bind logout handling to some event
    }
}
