/*
 * Blueprint storage contract keyed by string id: writes take a Blueprint and reads return an
 * EnrichedBlueprint.
 */
package com.daltetra.gh.core.storage.blueprints;

import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.storage.IItemBasedDAO;

public interface IBlueprintDAO extends IItemBasedDAO<String, Blueprint, EnrichedBlueprint> {

}
