/*
 * Decides whether one artifact passes a post-filter, given permissions already computed for the
 * caller. filter creates a fresh visitor for each call and lets the filter's accept pick the visit
 * overload. The visitor starts out rejecting, and a visit sets artifactIsAccepted to true only
 * when its rule passes. The field-permissions rule checks read or write rights on listed fields of
 * the artifact's blueprint. The back-reference rule checks that the caller could write a stored
 * reference field able to point at the filter's blueprint.
 */
package com.daltetra.gh.core.services.artifacts;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.StoredReferenceFieldDefinition;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.search.ArtifactPostFilter;
import com.daltetra.gh.core.models.search.FieldPermissionArtifactPostFilter;
import com.daltetra.gh.core.services.roles_and_permissions.ICheckPermissionsService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ArtifactPostFilterService implements IArtifactPostFilterService {

    @Autowired
    private ICheckPermissionsService checkPermissionsService;

    @Override
    public boolean filter(EnrichedArtifact enrichedArtifact,
                          AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx,
                          ArtifactPostFilter artifactPostFilter) {

        ArtifactPostFilterVisitor artifactPostFilterVisitor = new ArtifactPostFilterVisitor(enrichedArtifact, assignedRolesAndPermissionsCtx);
        // The verdict is read from the visitor after accept returns; if no visit sets the flag,
        // the artifact is rejected.
        artifactPostFilter.accept(artifactPostFilterVisitor);
        return artifactPostFilterVisitor.artifactIsAccepted;
    }

    class ArtifactPostFilterVisitor implements ArtifactPostFilter.IArtifactPostFilterVisitor {
        private final EnrichedArtifact enrichedArtifact;
        private final AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx;
        /**
         * Starts false, so each early return that leaves it untouched rejects the artifact.
         */
        public boolean artifactIsAccepted = false;

        ArtifactPostFilterVisitor(EnrichedArtifact enrichedArtifact,
                                  AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx) {
            this.enrichedArtifact = enrichedArtifact;
            this.assignedRolesAndPermissionsCtx = assignedRolesAndPermissionsCtx;
        }

        /**
         * A null or empty map, or a map without an entry for the artifact's blueprint, accepts, so
         * this rule only restricts the blueprints it names.
         */
        @Override
        public void visit(ArtifactPostFilter.FieldsPermissionsArtifactPostFilter fieldsPermissionsArtifactPostFilter) {
            // There is no a priori pre-filter
            if (MapUtils.isEmpty(fieldsPermissionsArtifactPostFilter.fieldPermissionArtifactPostFilters)) {
                artifactIsAccepted = true;
                return;
            }

            // There might be some a priori pre-filter, but apply it only on the selected blueprint
            if (!fieldsPermissionsArtifactPostFilter.fieldPermissionArtifactPostFilters.containsKey(enrichedArtifact.blueprint.id)) {
                artifactIsAccepted = true;
                return;
            }

            // We have some field-permission couples to check.
            // They are in "OR" mode. Any match makes the artifact pass the validation.
            this.artifactIsAccepted = fieldsPermissionsArtifactPostFilter.fieldPermissionArtifactPostFilters.get(enrichedArtifact.blueprint.id)
                    .stream()
                    .anyMatch(fieldPermissionArtifactPostFilter -> {
                        // With {bp1: [f1 READ, f2 WRITE]}, an artifact of bp1 passes if the caller
                        // may read f1 or write f2. An empty list for bp1 matches nothing and
                        // rejects. Any permission type other than READ is checked as write.
                        if (fieldPermissionArtifactPostFilter.permission == FieldPermissionArtifactPostFilter.PermissionType.READ) {
                            return checkPermissionsService.hasFieldReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, fieldPermissionArtifactPostFilter.fieldId);
                        } else {
                            return checkPermissionsService.hasFieldWritePermissionForWrite_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, fieldPermissionArtifactPostFilter.fieldId);
                        }
                    });
        }

        @Override
        public void visit(ArtifactPostFilter.BackreferenceFillerArtifactPostFilter backreferenceFillerArtifactPostFilter) {
            // Without artifact-level write permission the visit returns at once and the artifact
            // stays rejected.
            if (!checkPermissionsService.hasArtifactWritePermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem))
                return;

            // Groups the back-reference's targets by blueprint id so that only fields referenced
            // in the artifact's own blueprint are tried below; repeated field ids collapse in the
            // sets.
            Map<String, Set<String>> allowedFieldIdsByBlueprint = new HashMap<>();

            backreferenceFillerArtifactPostFilter.backreferenceFieldDefinition.references.forEach(fieldReference -> {
                if (!allowedFieldIdsByBlueprint.containsKey(fieldReference.blueprintId)) {
                    allowedFieldIdsByBlueprint.put(fieldReference.blueprintId, new HashSet<>());
                }
                allowedFieldIdsByBlueprint.get(fieldReference.blueprintId).add(fieldReference.fieldId);
            });

            if (allowedFieldIdsByBlueprint.containsKey(enrichedArtifact.blueprint.id)) {
                for (String fieldId : allowedFieldIdsByBlueprint.get(enrichedArtifact.blueprint.id)) {
                    // A field id missing from the artifact's blueprint version, or one that is not
                    // a stored reference, is skipped rather than failing.
                    FieldDefinition fieldDefinition = enrichedArtifact.blueprintVersion.fieldDefinitions.get(fieldId);
                    if (fieldDefinition == null || fieldDefinition.fieldType != FieldType.REFERENCE || fieldDefinition.sourceType != SourceType.STORE) {
                        continue;
                    }
                    if (!checkPermissionsService.hasFieldWritePermissionForWrite_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, fieldId)) {
                        continue;
                    }
                    // The cast relies on each REFERENCE field with STORE source being a
                    // StoredReferenceFieldDefinition; any other class would throw
                    // ClassCastException here.
                    StoredReferenceFieldDefinition storedReferenceFieldDefinition = (StoredReferenceFieldDefinition) fieldDefinition;

                    // An empty allowedBlueprints list lets the field reference any blueprint;
                    // otherwise it must contain the filter's blueprint id.
                    if (!storedReferenceFieldDefinition.allowedBlueprints.isEmpty()
                            && !storedReferenceFieldDefinition.allowedBlueprints.contains(backreferenceFillerArtifactPostFilter.blueprintVersionId.blueprintId)) {
                        continue;
                    }

                    // The first field passing every check accepts the artifact; if none passes, it
                    // stays rejected.
                    artifactIsAccepted = true;
                    return;
                }
            }
        }
    }
}
