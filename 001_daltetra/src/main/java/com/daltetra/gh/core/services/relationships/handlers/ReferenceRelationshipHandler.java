/*
 * Spring service for reference relationships. Storage calls are inherited and go to the injected
 * reference relationship DAO. Validation reads only the context's pairs of artifact id and allowed
 * blueprint ids, not the relationship list. It looks up each artifact's blueprint in one DAO call,
 * then rejects artifacts that are missing or whose blueprint is not allowed.
 */
package com.daltetra.gh.core.services.relationships.handlers;

import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.gh.core.models.relationships.ReferenceRelationship;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.artifacts.IArtifactDAO;
import com.daltetra.gh.core.storage.artifacts.IReferenceRelationshipDAO;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReferenceRelationshipHandler extends AbstractRelationshipHandler<ReferenceRelationship> implements IReferenceRelationshipHandler {

    @Autowired
    private IArtifactDAO artifactDAO;

    @Autowired
    private IReferenceRelationshipDAO referenceRelationshipDAO;

    @Override
    public Class<ReferenceRelationship> getRelationshipClazz() {
        return ReferenceRelationship.class;
    }

    /**
     * The relationships argument is not read here; only the context pairs are checked, in list
     * order, and the first failing pair stops the check by throwing.
     */
    @Override
    @GHMandatoryTransaction
    public void validateRelationships(List<ReferenceRelationship> relationships, RelationshipValidationContext validationContext) throws IOException {
        // Collecting the ids into a set first lets one DAO call fetch every blueprint, and
        // repeated ids are looked up only once.
        Set<String> artifactIds = validationContext.artifactIdsAllowedBlueprintIds.stream().map(Pair::getLeft).collect(Collectors.toSet());
        Map<String, String> blueprintIdsMappedByArtifactIds = this.artifactDAO.getBlueprintsFromArtifactIds(artifactIds);

        for (Pair<String, List<String>> artifactIdAllowedBlueprintIds : validationContext.artifactIdsAllowedBlueprintIds) {
            String artifactId = artifactIdAllowedBlueprintIds.getLeft();
            String blueprintId = blueprintIdsMappedByArtifactIds.get(artifactId);
            // An id absent from the returned map is treated as a missing artifact, which raises
            // NotFoundException instead of a validation error.
            if (blueprintId == null) {
                throw new NotFoundException("Referenced artifact not found: " + artifactId);
            } else {
                List<String> allowedBlueprints = artifactIdAllowedBlueprintIds.getRight();
                // A null or empty allowed list accepts any blueprint; with allowed [B1, B2] and an
                // artifact of blueprint B3, it throws ValidationException.
                if (allowedBlueprints != null && !allowedBlueprints.isEmpty()) {
                    if (!allowedBlueprints.contains(blueprintId)) {
                        throw new ValidationException("Artifact " + artifactId + " is of type " + blueprintId + ", but allowedBlueprints are " + allowedBlueprints);
                    }
                }
            }
        }
    }

    @Override
    protected IReferenceRelationshipDAO getDAO() {
        return this.referenceRelationshipDAO;
    }
}
