/*
 * Answers permission questions about an AuthCtx. Each is-method returns a boolean, and each check
 * method turns a false answer into an UnauthorizedException with a short error code, "not-admin"
 * or "not-govern-manager". Admin status is read straight from the AuthCtx. Govern management is
 * read from the permissions of a GHAuthCtx.
 */
package com.daltetra.gh.security;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service to check the security of various operations.
 */
@Service
public class PermissionsService implements IPermissionsService {
    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    @Override
    public boolean isAdmin(AuthCtx authCtx) {
        return authCtx.isAdmin();
    }

    @Override
    public void checkAdmin(AuthCtx authCtx) throws UnauthorizedException {
        if (!isAdmin(authCtx)) {
            throw new UnauthorizedException("Action forbidden, you are not admin", "not-admin");
        }
    }

    @Override
    public void checkAdmin(AuthCtx authCtx, String reason) throws UnauthorizedException {
        // Runs the same test as the one-argument form. The reason is added to the message after a
        // colon, and the error code stays "not-admin".
        if (!isAdmin(authCtx)) {
            throw new UnauthorizedException("Action forbidden, you are not admin: " + reason, "not-admin");
        }
    }


    private static final DKULogger logger = DKULogger.getLogger("dku.security.permissions");


    @Override
    public boolean mayManageGovern(AuthCtx authCtx) {
        // The cast needs a GHAuthCtx. Any other AuthCtx type fails here with a ClassCastException
        // rather than returning false.
        return ((GHAuthCtx) authCtx).getPermissions().mayManageGovern();
    }

    @Override
    public void checkMayManageGovern(AuthCtx authCtx) throws UnauthorizedException {
        if (!mayManageGovern(authCtx)) {
            throw new UnauthorizedException("Action forbidden, you are not a govern manager", "not-govern-manager");
        }
    }
}
