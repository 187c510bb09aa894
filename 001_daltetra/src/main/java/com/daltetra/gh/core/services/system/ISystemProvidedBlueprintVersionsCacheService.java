package com.daltetra.gh.core.services.system;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.system.SystemProvidedEnrichedBlueprint;

import java.io.IOException;

/**
 * Lookup of the default blueprint version of system-provided blueprints.
 */
public interface ISystemProvidedBlueprintVersionsCacheService {

    /**
     * Throws if the blueprint's default version is not among the loaded system versions.
     */
    EnrichedBlueprintVersion getSystemEnrichedDefaultBlueprintVersion(SystemProvidedEnrichedBlueprint blueprint) throws IOException ;

    /**
     * The given system-provided version, e.g. one of the per-kind versions of the saved model
     * version blueprint; throws if it is not among the loaded system versions.
     */
    EnrichedBlueprintVersion getSystemEnrichedDefaultBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException ;
}
