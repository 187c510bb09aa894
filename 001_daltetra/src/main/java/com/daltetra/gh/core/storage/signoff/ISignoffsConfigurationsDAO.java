package com.daltetra.gh.core.storage.signoff;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffConfigurationId;
import com.daltetra.gh.core.storage.IItemBasedDAO;

import java.io.IOException;
import java.util.List;

/**
 * Signoff configurations keyed by SignoffConfigurationId; all belong to a blueprint version.
 */
public interface ISignoffsConfigurationsDAO extends IItemBasedDAO<SignoffConfigurationId, SignoffConfiguration, SignoffConfiguration> {

    /**
     * Retrieves all Signoffs Configurations that belongs to a given Blueprint Version.
     */
    List<SignoffConfiguration> listByBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException;

    /**
     * Lock all Signoffs Configurations relating to the specified Blueprint Version
     */
    void lockByBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException;

    /**
     * Get all signoffs configurations that are not associated to a stepId in the list provided as a parameter
     */
    List<SignoffConfiguration> listForNonExistingSteps(BlueprintVersionId blueprintVersionId,
            List<String> stepsIds) throws IOException;
}
