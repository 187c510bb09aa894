/*
 * Repairs an artifact in place against its blueprint version. A workflow that fails validation is
 * reset. Field values whose id the blueprint version no longer defines, or whose value fails the
 * field definition's validator, are removed. The result tells whether either step changed the
 * artifact.
 */
package com.daltetra.gh.core.services.artifacts.migrator;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.services.artifacts.IArtifactWorkflowService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.services.validation.validators.ArtifactValidator;

import java.util.Iterator;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ArtifactFixStrategy implements IArtifactFixStrategy {
    /** Returns true if modifications were made */
    @Override
    public boolean fixArtifact(EnrichedArtifact enrichedArtifact) {
        // Each fix is stored in its own variable before the results are combined, so both always
        // run. Writing `fixWorkflow(ea) || fixFields(ea)` would skip the field cleanup whenever
        // the workflow had been reset.
        boolean hasStatusChanged = fixWorkflow(enrichedArtifact);
        boolean hasFieldsChanged = fixFields(enrichedArtifact);
        return hasStatusChanged || hasFieldsChanged;
    }

    private boolean fixWorkflow(EnrichedArtifact ea) {
        boolean hasChanged = false;
        ArtifactValidator artifactValidator = new ArtifactValidator(ea, ea, artifactWorkflowService);
        try {
            // Only a ValidationException counts as an invalid workflow. The reset replaces the
            // whole workflow, not just the failing part.
            artifactValidator.visit(ea.artifact.workflow);
        } catch (ValidationException v) {
            // If workflow is invalid, reset it
            ea.artifact.workflow = artifactWorkflowService.resetWorkflow(ea);
            hasChanged = true;
        }

        return hasChanged;
    }

    private boolean fixFields(EnrichedArtifact ea) {
        boolean hasChanged = false;
        // A field is kept only if its id is a key of the blueprint version's field definitions.
        Set<String> fieldIds = ea.blueprintVersion.fieldDefinitions.keySet();
        // An explicit iterator is used so entries can be dropped through fieldIte.remove() during
        // the loop. Removing them through the map itself would break the iteration.
        Iterator<String> fieldIte = ea.artifact.fields.keySet().iterator();
        while (fieldIte.hasNext()) {
            String fi = fieldIte.next();
            if (!fieldIds.contains(fi)) {
                // remove field value if artifact field value is not present anymore (field was deleted in blueprint version definition)
                fieldIte.remove();
                hasChanged = true;
                // Skips validation, since a field with no definition has nothing to check against.
                continue;
            }

            FieldDefinition fieldDefinition = ea.blueprintVersion.fieldDefinitions.get(fi);
            try {
                // Only IllegalArgumentException marks a value as invalid. Any other exception type
                // propagates out of fixArtifact.
                ArtifactValidator validator = new ArtifactValidator(ea, ea, artifactWorkflowService);
                fieldDefinition.accept(validator, fi);
            } catch (IllegalArgumentException e) {
                // remove field value if it's not aligned with field definition anymore (field value is invalid)
                fieldIte.remove();
                hasChanged = true;
                logger.debug("Removed Artifact " + ea.artifact.id + "'s field " + fi + " because it is not valid anymore", e);
            }
        }
        return hasChanged;
    }

    @Autowired
    private IArtifactWorkflowService artifactWorkflowService;

    private static final DKULogger logger = DKULogger.getLogger("gh.services.artifact.fix-strategy");
}
