/*
 * Declares the mappings from enriched blueprints and blueprint versions to their UI forms, each
 * taking the assigned roles and permissions context. AdminUIModelsMapperService implements it, and
 * neither method declares checked exceptions.
 */
package com.daltetra.gh.core.services.mappers;

import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.ui.UIBlueprint;
import com.daltetra.gh.core.models.ui.UIBlueprintVersion;

public interface IAdminUIModelsMapperService {

  UIBlueprint mapEnrichedBlueprintToUIBlueprint(AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx,
                                                EnrichedBlueprint enrichedBlueprint);

  UIBlueprintVersion mapEnrichedBlueprintVersionToUIBlueprintVersion(AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx,
                                                                     EnrichedBlueprintVersion enrichedBlueprintVersion);

}
