// Stand-in for the platform's licence enforcement interface (implemented by the program's LicenseEnforcementService).
package com.daltetra.dip.server.services.licensing;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;

public interface DkuLicenseEnforcementService {
    void checkUsersOverQuota(String explanation) throws LimitsStatusComputer.LicenseLimitException;

    void checkPermissionChangeIsValid() throws LimitsStatusComputer.LicenseLimitException;

    boolean isLdapAllowed();

    void checkLdapAllowed() throws LimitsStatusComputer.LicenseLimitException;

    LimitsStatusComputer.LicensedProfile getUserProfileByNameOrNull(String profile);

    LimitsStatusComputer.LicensedProfile getUserProfileByNameOrFallback(String profile);

    LimitsStatusComputer.LicensedProfile getUserProfileByNameMand(String profile) throws DKUSecurityException;

    void checkAdminAllowed(AuthCtx authCtx) throws DKUSecurityException;

    LimitsStatusComputer.LicenseLimitsStatus getLimitsStatus();

    AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus getFeaturesStatus();

    boolean isGovernAllowed();

    void checkGovernAllowed() throws LimitsStatusComputer.LicenseLimitException;

    boolean isGovernBlueprintDesignerAllowed();

    void checkGovernActionDesignerAllowed() throws LimitsStatusComputer.LicenseLimitException;

    void checkGovernBlueprintDesignerAllowed() throws LimitsStatusComputer.LicenseLimitException;

    void checkReadGovernAllowed(AuthCtx authCtx) throws DKUSecurityException;

    void checkWriteGovernAllowed(AuthCtx authCtx) throws DKUSecurityException;
}
