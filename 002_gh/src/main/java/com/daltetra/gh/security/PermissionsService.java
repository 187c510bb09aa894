/*
 * Decides whether an AuthCtx holds admin, cloud Dataiker-admin or Govern-architect rights. Each
 * right has a boolean query and a check form that throws UnauthorizedException with a short code
 * such as "not-admin". The cloud rule first requires plain admin, grants it everywhere off
 * Daltetra Cloud, and on cloud chooses by authentication source: a global API key must be managed,
 * a UI user or personal key needs the dataikerAdmin group permission, and a global key with groups
 * passes with either. The cloud and Govern checks cast the context to GHAuthCtx.
 */
package com.daltetra.gh.security;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.security.model.AbstractGlobalScopePublicAPIKey;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PermissionsService implements IPermissionsService {
    public static final String ALL_USERS_GROUP = "$$ALL_USERS$$";

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    @Override
    public boolean isAdmin(AuthCtx authCtx) {
        return authCtx.isAdmin();
    }

    @Override
    public void checkAdmin(AuthCtx authCtx) throws UnauthorizedException {
        // Rejections carry the code "not-admin", the same code the overload with a reason uses.
        if (!isAdmin(authCtx))
            throw new UnauthorizedException("Action forbidden, you are not admin", "not-admin");
    }

    @Override
    public void checkAdmin(AuthCtx authCtx, String reason) throws UnauthorizedException {
        if (!isAdmin(authCtx))
            throw new UnauthorizedException("Action forbidden, you are not admin: " + reason, "not-admin");
    }

    /**
     * Assumes the context's configurable key is a global-scope key; a null dataikerAdmin flag
     * counts as false, so the result is true only for a managed key or an explicit true.
     */
    private boolean isManagedKeyOrDataikerAdmin(GHAuthCtx dAuthCtx) {
        AbstractGlobalScopePublicAPIKey publicAPIKey = (AbstractGlobalScopePublicAPIKey) dAuthCtx.getAsConfigurableAPIKey();
        UsersDAO.GroupPermissions gp = dAuthCtx.getPermissions();
        return publicAPIKey.managedKey || (gp.dataikerAdmin != null && gp.dataikerAdmin);
    }

    /**
     * Outside Daltetra Cloud every admin passes. On cloud, the rule depends on how the caller
     * authenticated. Project-scoped keys never reach here as admins, so that case and unknown
     * sources fail with an AssertionError.
     */
    @Override
    public boolean hasAdditionalCloudDataikerAdminPermission(AuthCtx authCtx) {
        // A non-admin is refused before the platform or auth source is looked at.
        if (!isAdmin(authCtx))
            return false;
        if (!DKUApp.isDaltetraCloud())
            return true;  // if not cloud, there is no super admin
        // Only reached on cloud by an admin, so the cast to GHAuthCtx is needed to read the key or
        // group permissions.
        GHAuthCtx dAuthCtx = (GHAuthCtx) authCtx;
        switch (authCtx.getAuthSource()) {
            case CONFIGURABLE_API_KEY_PROJECT:
                throw new AssertionError("impossible");
            case CONFIGURABLE_API_KEY_GLOBAL:
                AbstractGlobalScopePublicAPIKey publicAPIKey = (AbstractGlobalScopePublicAPIKey) dAuthCtx.getAsConfigurableAPIKey();
                return publicAPIKey.managedKey;
            case PERSONAL_API_KEY:
            case USER_FROM_UI:
                UsersDAO.GroupPermissions gp = dAuthCtx.getPermissions();
                return gp.dataikerAdmin != null && gp.dataikerAdmin;
            case GLOBAL_API_KEY_WITH_GROUPS:
                return isManagedKeyOrDataikerAdmin(dAuthCtx);
            default:
                throw new AssertionError("impossible");
        }
    }

    @Override
    public void checkAdditionalCloudDataikerAdminPermission(AuthCtx authCtx) throws UnauthorizedException {
        // Running the plain admin check first means a non-admin gets "not-admin" rather than a
        // cloud-specific code.
        checkAdmin(authCtx);
        if (!DKUApp.isDaltetraCloud())
            return;  // if not cloud, there is no super admin
        GHAuthCtx dAuthCtx = (GHAuthCtx) authCtx;
        switch (authCtx.getAuthSource()) {
            case CONFIGURABLE_API_KEY_PROJECT:
                throw new AssertionError("impossible");
            case CONFIGURABLE_API_KEY_GLOBAL:
                AbstractGlobalScopePublicAPIKey publicAPIKey = (AbstractGlobalScopePublicAPIKey) dAuthCtx.getAsConfigurableAPIKey();
                // An unmanaged global key is refused with "not-super-admin", while user and
                // grouped-key sources use "not-dataiker-admin".
                if (!publicAPIKey.managedKey)
                    throw new UnauthorizedException("Action forbidden", "not-super-admin");
                return;
            case PERSONAL_API_KEY:
            case USER_FROM_UI:
                UsersDAO.GroupPermissions gp = dAuthCtx.getPermissions();
                if (gp.dataikerAdmin != null && gp.dataikerAdmin) {
                    return;
                }
                throw new UnauthorizedException("Action forbidden", "not-dataiker-admin");
            case GLOBAL_API_KEY_WITH_GROUPS:
                if (!isManagedKeyOrDataikerAdmin(dAuthCtx)) {
                    throw new UnauthorizedException("Action forbidden", "not-dataiker-admin");
                }
                return;
            default:
                throw new AssertionError("impossible");
        }
    }

    @Override
    public boolean isCloudDataikerAdmin(AuthCtx authCtx) {
        // Unlike hasAdditionalCloudDataikerAdminPermission, which returns true for every admin off
        // cloud, this returns false whenever the platform is not Daltetra Cloud.
        return DKUApp.isDaltetraCloud() && hasAdditionalCloudDataikerAdminPermission(authCtx);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.security.permissions");

    @Override
    public boolean isGovernArchitect(AuthCtx authCtx) {
        // Reads the flag from the group permissions, so the context must be a GHAuthCtx or the
        // cast fails.
        return ((GHAuthCtx)authCtx).getPermissions().isGovernArchitect();
    }

    @Override
    public void checkIsGovernArchitect(AuthCtx authCtx) throws UnauthorizedException {
        if (!isGovernArchitect(authCtx))
            throw new UnauthorizedException("Action forbidden, you are not a govern architect", "not-govern-architect");
    }

}
