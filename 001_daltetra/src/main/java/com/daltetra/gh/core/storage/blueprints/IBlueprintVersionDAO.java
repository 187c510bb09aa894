/*
 * Blueprint version storage contract keyed by BlueprintVersionId: writes take a BlueprintVersion
 * and reads return an EnrichedBlueprintVersion. It adds a method that lists the enriched versions
 * for one blueprint id string.
 */
package com.daltetra.gh.core.storage.blueprints;

import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.storage.IItemBasedDAO;

import java.io.IOException;
import java.util.List;

public interface IBlueprintVersionDAO extends IItemBasedDAO<BlueprintVersionId, BlueprintVersion, EnrichedBlueprintVersion> {

    List<EnrichedBlueprintVersion> listByBlueprint(String blueprintId) throws IOException;
}
