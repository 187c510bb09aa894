package com.daltetra.gh.core.services.governance.config;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.configuration.DefaultAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.ProjectAutoGovernanceConfiguration;
import com.daltetra.gh.core.services.configuration.IGovernConfigurationDataService;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.IAutomaticConfigurationValidationService;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.daltetra.gh.security.IPermissionsService;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Instance-wide auto-governance settings: the "default-autogovern" configuration item (instance
 * configuration and script) and the instance project configuration.
 */
@Service
public class AdminAutoGovernanceConfigurationService implements IAdminAutoGovernanceConfigurationService {

    @Autowired
    private IGovernConfigurationDataService governConfigurationDataService;

    @Autowired
    private IAutoGovernanceConfigurationService autoGovernanceConfigurationService;

    @Autowired
    private IAutomaticConfigurationValidationService automaticConfigurationValidationService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    // Read governance licence, as for the instance configuration of IAutoGovernanceConfigurationService; null when not stored
    @Override
    @GHReadonlyTransaction
    public DefaultAutoGovernanceConfiguration getInstanceDefaultAutoGovernConfiguration(AuthCtx authCtx) throws IOException, DKUSecurityException {
        licenseEnforcementService.checkReadGovernAllowed(authCtx);
        return (DefaultAutoGovernanceConfiguration) governConfigurationDataService.getConfigurationItemOrNull(DefaultAutoGovernanceConfiguration.TYPE);
    }

    // MANAGE_GOVERN (governance architect), and the instance configuration validated before it is stored, as for the other instance-wide write
    @Override
    @GHWriteTransaction
    public DefaultAutoGovernanceConfiguration upsertInstanceDefaultAutoGovernConfiguration(AuthCtx authCtx, DefaultAutoGovernanceConfiguration defaultAutoGovernanceConfiguration) throws IOException, DKUSecurityException {
        permissionsService.checkIsGovernArchitect(authCtx);
        ValidatorUtils.validateThat(defaultAutoGovernanceConfiguration.instanceAutoGovernanceConfiguration != null,
                "Instance AutoGovernConfiguration can't be null");
        ValidatorUtils.validateThat(defaultAutoGovernanceConfiguration.instanceAutoGovernanceConfiguration.artifactId == null,
                "Instance AutoGovernConfiguration should contain a null artifactId");
        automaticConfigurationValidationService.validateArtifactAutoGovernanceConfiguration(defaultAutoGovernanceConfiguration.instanceAutoGovernanceConfiguration, true);
        return (DefaultAutoGovernanceConfiguration) governConfigurationDataService.upsertConfigurationItem(defaultAutoGovernanceConfiguration);
    }

    @Override
    public ProjectAutoGovernanceConfiguration upsertInstanceAutoGovernConfiguration(AuthCtx authCtx, ProjectAutoGovernanceConfiguration dssProjectAutoGovernConfiguration) throws IOException, DKUSecurityException {
        return autoGovernanceConfigurationService.upsertInstanceAutoGovernConfiguration(authCtx, dssProjectAutoGovernConfiguration);
    }
}
