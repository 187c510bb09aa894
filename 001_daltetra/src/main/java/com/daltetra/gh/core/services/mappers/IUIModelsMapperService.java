/*
 * Declares conversions from enriched domain models to UI models, each guarded by a read check, and
 * builders that turn an input artifact into an enriched artifact. Every method takes the assigned
 * roles and permissions context and declares DKUSecurityException.
 */
package com.daltetra.gh.core.services.mappers;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactWithoutPermissions;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.subscriptions.Subscription;
import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.gh.core.models.ui.UIBlueprint;
import com.daltetra.gh.core.models.ui.UIBlueprintVersion;

import java.io.IOException;

import javax.annotation.Nullable;

public interface IUIModelsMapperService {

  /**
   * Has no checkRead flag, unlike the version and artifact mappings.
   */
  UIBlueprint checkReadAndMapEnrichedBlueprintToUIBlueprint(AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx,
                                                            EnrichedBlueprint enrichedBlueprint) throws DKUSecurityException;

  /**
   * checkRead lets callers skip the read check, for example when access was already checked.
   */
  UIBlueprintVersion checkReadAndMapEnrichedBlueprintVersionToUIBlueprintVersion(boolean checkRead,
                                                                                 AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx,
                                                                                 EnrichedBlueprintVersion enrichedBlueprintVersion) throws DKUSecurityException;

  /**
   * subscriptionLevel may be null; this is the only method that also declares IOException.
   */
  UIArtifact checkReadAndMapEnrichedArtifactToUIArtifact(boolean checkRead,
                                                         AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx,
                                                         EnrichedArtifactWithoutPermissions enrichedArtifact,
                                                         @Nullable Subscription.SubscriptionLevel subscriptionLevel) throws IOException, DKUSecurityException;

  /**
   * Creation starts from the blueprint version the new artifact belongs to.
   */
  EnrichedArtifact buildEnrichedArtifactFromInputArtifactForCreation(AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx,
                                                                     EnrichedBlueprintVersion enrichedBlueprintVersion,
                                                                     Artifact artifact) throws DKUSecurityException;

  /**
   * Save starts from the existing enriched artifact that the input artifact updates.
   */
  EnrichedArtifact buildEnrichedArtifactFromInputArtifactForSave(AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx,
                                                                 EnrichedArtifact enrichedArtifact,
                                                                 Artifact artifact) throws DKUSecurityException;

}
