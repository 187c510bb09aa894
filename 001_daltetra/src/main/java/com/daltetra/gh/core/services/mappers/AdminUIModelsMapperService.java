/*
 * Converts enriched blueprint and blueprint-version models into UI models for admin views. It
 * passes the caller's roles and permissions context to the UI models' build factories. Unlike the
 * mapping methods of IUIModelsMapperService, neither method here has a read check or declares a
 * security exception; both just forward fields.
 */
package com.daltetra.gh.core.services.mappers;

import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.ui.UIBlueprint;
import com.daltetra.gh.core.models.ui.UIBlueprintVersion;

import org.springframework.stereotype.Service;

@Service
public class AdminUIModelsMapperService implements IAdminUIModelsMapperService {

  public AdminUIModelsMapperService() {

  }

  @Override
  public UIBlueprint mapEnrichedBlueprintToUIBlueprint(AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx,
                                                       EnrichedBlueprint enrichedBlueprint) {
    // Only the inner blueprint of the enriched wrapper is used.
    return UIBlueprint.build(enrichedBlueprint.blueprint,
                             assignedRolesAndPermissionsCtx);
  }

  @Override
  public UIBlueprintVersion mapEnrichedBlueprintVersionToUIBlueprintVersion(AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx,
                                                                            EnrichedBlueprintVersion enrichedBlueprintVersion) {
    // Blueprint, version, trace and signoff configurations are forwarded unchanged.
    return UIBlueprintVersion.build(enrichedBlueprintVersion.blueprint,
                                    enrichedBlueprintVersion.blueprintVersion,
                                    enrichedBlueprintVersion.blueprintVersionTrace,
                                    assignedRolesAndPermissionsCtx,
                                    enrichedBlueprintVersion.signoffsConfigurations);
  }

}
