/*
 * Storage-level access to blueprints and blueprint versions that works on enriched models and
 * takes no AuthCtx, so permission and license checks fall to callers such as BlueprintsService.
 * Lookups come in a plain form and an OrNull form. Writes return the enriched model after storing,
 * except the deletes, which return nothing.
 */
package com.daltetra.gh.core.services.blueprints;

import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionStatus;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

public interface IBlueprintsDataService {

    // Blueprint

    EnrichedBlueprint getBlueprint(String blueprintId) throws IOException;

    EnrichedBlueprint getBlueprintOrNull(String blueprintId) throws IOException;

    List<EnrichedBlueprint> listBlueprints() throws IOException;

    /**
     * The skipCheck flag lets the caller choose whether a check is skipped while storing.
     */
    EnrichedBlueprint storeBlueprint(Blueprint blueprint, boolean skipCheck) throws IOException;

    void deleteBlueprint(String blueprintId) throws IOException;

    // Blueprint version

    EnrichedBlueprintVersion getBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException;

    @Nullable
    EnrichedBlueprintVersion getBlueprintVersionOrNull(BlueprintVersionId blueprintVersionId) throws IOException;

    List<EnrichedBlueprintVersion> listBlueprintVersions() throws IOException;

    List<EnrichedBlueprintVersion> listBlueprintVersionsByBlueprint(String blueprintId) throws IOException;

    EnrichedBlueprintVersion createBlueprintVersion(BlueprintVersion blueprintVersion, @Nullable String ticket) throws IOException;

    /**
     * The force flag is passed through to the store on save.
     */
    EnrichedBlueprintVersion saveBlueprintVersion(BlueprintVersion blueprintVersion, boolean force) throws IOException;

    EnrichedBlueprintVersion updateBlueprintVersionStatus(BlueprintVersionId blueprintVersionId, BlueprintVersionStatus newStatus) throws IOException;

    void deleteBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException;

    long countBlueprintVersionExistingArtifacts(BlueprintVersionId blueprintVersionId) throws IOException;

}
