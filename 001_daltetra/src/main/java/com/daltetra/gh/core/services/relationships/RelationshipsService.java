/*
 * Spring service that extracts relationships from an artifact and dispatches them to the injected
 * relationship handlers. collectRelationships walks the artifact with a RelationshipsCollector,
 * and the validate, create, save and delete methods loop over the handlers, giving each handler
 * the slice of a CollectorResult that matches its relationship class. Reads run in read-only
 * transactions and writes run in write transactions.
 */
package com.daltetra.gh.core.services.relationships;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.relationships.Relationship;
import com.daltetra.gh.core.services.relationships.collectors.CollectorResult;
import com.daltetra.gh.core.services.relationships.collectors.RelationshipsCollector;
import com.daltetra.gh.core.services.relationships.handlers.IRelationshipHandler;
import com.daltetra.gh.core.services.relationships.handlers.RelationshipValidationContext;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RelationshipsService implements IRelationshipsService {

    /**
     * Spring injects every IRelationshipHandler bean, and each handler names one relationship
     * class through getRelationshipClazz; the loops below call the handlers in list order.
     */
    @Autowired
    private List<IRelationshipHandler<? extends Relationship>> relationshipHandlers;

    @Override
    public CollectorResult collectRelationships(EnrichedArtifact enrichedArtifact) {
        // A fresh collector is made for each call, so results never carry over from one artifact
        // to the next.
        final RelationshipsCollector collector = new RelationshipsCollector(enrichedArtifact.artifact);
        enrichedArtifact.accept(collector);

        return collector.result;
    }

    @GHReadonlyTransaction
    @Override
    @SuppressWarnings("unchecked")
    public void validateRelationships(EnrichedArtifact enrichedArtifact) throws IOException {
        final CollectorResult collectorResult = collectRelationships(enrichedArtifact);
        // Built from the reference target IDs paired with their allowed blueprint IDs gathered
        // during collection, and shared by all handlers in the loop.
        final RelationshipValidationContext relationshipValidationContext = RelationshipValidationContext.builder(collectorResult.artifactIdsAllowedBlueprintIds);

        for (IRelationshipHandler<?> handler : relationshipHandlers) {
            // getRelationships creates an empty list for a class with no entries, so every handler
            // receives a list, possibly empty.
            handler.validateRelationships(collectorResult.getRelationships(handler.getRelationshipClazz()), relationshipValidationContext);
        }
    }

    @GHReadonlyTransaction
    @Override
    @SuppressWarnings("unchecked")
    public List<Relationship> getRelationshipsForArtifactId(String artifactId) throws IOException {
        final List<Relationship> relationships = new ArrayList<>();
        for (IRelationshipHandler<?> handler : relationshipHandlers) {
            // The unchecked cast widens each handler's typed list so results can be concatenated
            // in handler order.
            relationships.addAll((List<Relationship>) handler.getRelationshipsForArtifactId(artifactId));
        }

        return relationships;
    }

    @GHWriteTransaction
    @Override
    @SuppressWarnings("unchecked")
    public void createRelationships(CollectorResult collectorResult) throws IOException {
        for (IRelationshipHandler<? extends Relationship> handler : relationshipHandlers) {
            // Each handler gets only the relationships stored under its own class in the result.
            handler.createRelationships(collectorResult.getRelationships(handler.getRelationshipClazz()));
        }
    }

    @GHWriteTransaction
    @Override
    @SuppressWarnings("unchecked")
    public void saveRelationships(CollectorResult collectorResult) throws IOException {
        for (IRelationshipHandler<? extends Relationship> handler : relationshipHandlers) {
            handler.saveRelationships(collectorResult.getRelationships(handler.getRelationshipClazz()));
        }
    }

    @GHWriteTransaction
    @Override
    @SuppressWarnings("unchecked")
    public void deleteRelationships(CollectorResult collectorResult) throws IOException {
        for (IRelationshipHandler<? extends Relationship> handler : relationshipHandlers) {
            handler.deleteRelationships(collectorResult.getRelationships(handler.getRelationshipClazz()));
        }
    }
}
