/*
 * Contract for Govern admin management of sign-off configurations, each keyed by blueprint version
 * and workflow step. Every method takes the caller's AuthCtx for permission checks. Create, save
 * and import return the stored configuration, and import lets the caller choose how strictly one
 * kind of users container is validated.
 */
package com.daltetra.gh.core.services.signoff;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.security.UsersContainersValidationConfig;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffConfigurationId;

import java.io.IOException;
import java.util.List;

public interface IAdminBlueprintVersionSignoffConfigurationsService {
    List<SignoffConfiguration> getBlueprintVersionSignoffsConfigurations(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException;
    SignoffConfiguration getSignoffConfiguration(AuthCtx authCtx, SignoffConfigurationId signoffConfigurationId) throws IOException, DKUSecurityException;

    /**
     * Replaces an existing configuration. Fails if none is stored for the step in the given id.
     */
    SignoffConfiguration saveSignoffConfiguration(AuthCtx authCtx, SignoffConfiguration wantedConfiguration) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException;
    /**
     * Creates from an external definition. Every user is re-stamped as added by the caller.
     */
    SignoffConfiguration importSignoffConfiguration(AuthCtx authCtx, SignoffConfiguration signoffConfiguration, UsersContainersValidationConfig.ValidationBehavior rolesImportValidationBehavior) throws UnauthorizedException, LimitsStatusComputer.LicenseLimitException, IOException;
    /**
     * Fails if a configuration already exists for the step.
     */
    SignoffConfiguration createSignoffConfiguration(AuthCtx authCtx, SignoffConfiguration signoffConfiguration) throws UnauthorizedException, LimitsStatusComputer.LicenseLimitException, IOException;
    void deleteSignoffConfiguration(AuthCtx authCtx, SignoffConfigurationId signoffConfigurationId) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException;
}
