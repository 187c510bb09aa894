/*
 * Repairs an enriched artifact in place so it fits its current blueprint version, and reports
 * whether anything changed. fixArtifact runs the status repair and then the field repair. The
 * workflow step id is cleared or reset to the first step. Fields are removed when the blueprint no
 * longer defines them or their definition rejects the artifact during validation.
 */
package com.daltetra.gh.core.services.artifacts.migrator;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.artifacts.ArtifactStatus;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.services.validation.validators.ArtifactValidator;

import java.util.Iterator;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class ArtifactFixStrategy implements IArtifactFixStrategy {
    @Override
    public boolean fixArtifact(EnrichedArtifact enrichedArtifact) {
        // Both repairs are evaluated into variables before the OR, so a status change does not
        // short-circuit the field repair.
        boolean hasStatusChanged = fixStatus(enrichedArtifact);
        boolean hasFieldsChanged = fixFields(enrichedArtifact);

        return hasStatusChanged || hasFieldsChanged;
    }

    private boolean fixStatus(EnrichedArtifact enrichedArtifact) {
        ArtifactStatus status = enrichedArtifact.artifact.status;
        boolean hasChanged = false;

        // With no workflow, or one with no steps, the artifact keeps no step id, so any non-blank
        // one is dropped.
        if (enrichedArtifact.blueprintVersion.workflowDefinition == null
                || enrichedArtifact.blueprintVersion.workflowDefinition.stepDefinitions.size() == 0) {
            if (StringUtils.isNotBlank(status.stepId)) {
                status.stepId = null;
                hasChanged = true;
            }
        } else {
            // reset to the first step when the current step is missing, unknown, or past steps have blocking signoffs
            if (StringUtils.isBlank(status.stepId)
                    || !enrichedArtifact.blueprintVersion.uiDefinition.uiStepDefinitions.containsKey(status.stepId)
                    || CollectionUtils.isNotEmpty(enrichedArtifact.pastStepsWithBlockingSignoffs())) {
                // The step id is checked against uiDefinition.uiStepDefinitions keys but reset
                // from workflowDefinition order. For example, steps [a, b] with unknown step x
                // yields a.
                status.stepId = enrichedArtifact.blueprintVersion.workflowDefinition.stepDefinitions
                        .get(0).id;
                hasChanged = true;
            }
        }

        return hasChanged;
    }

    private boolean fixFields(EnrichedArtifact ea) {
        boolean hasChanged = false;
        Set<String> fieldIds = ea.blueprintVersion.fieldDefinitions.keySet();
        // An explicit Iterator over the key-set view lets entries be removed during the loop via
        // Iterator.remove, without a ConcurrentModificationException. Each removal also deletes
        // the mapping from artifact.fields.
        Iterator<String> fieldIterator = ea.artifact.fields.keySet().iterator();

        while (fieldIterator.hasNext()) {
            String fieldId = fieldIterator.next();

            // The field is no longer defined by the blueprint version, so it is dropped.
            if (!fieldIds.contains(fieldId)) {
                fieldIterator.remove();
                hasChanged = true;
            } else {
                FieldDefinition fieldDefinition = ea.blueprintVersion.fieldDefinitions.get(fieldId);
                try {
                    // A fresh ArtifactValidator is built per field and visited by the definition
                    // with the field id. An IllegalArgumentException is taken to mean the stored
                    // value is invalid.
                    ArtifactValidator validator = new ArtifactValidator(ea);
                    fieldDefinition.accept(validator, fieldId);
                } catch (IllegalArgumentException e) {
                    fieldIterator.remove();
                    hasChanged = true;

                    logger.debug("Removed Artifact " + ea.artifact.id +
                            "'s field " + fieldId + " because it is not valid anymore", e);
                }
            }
        }

        return hasChanged;
    }

    private static final DKULogger logger = DKULogger.getLogger("gh.services.artifact.fix_strategy");
}
