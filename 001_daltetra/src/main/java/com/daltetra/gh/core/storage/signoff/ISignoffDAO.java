package com.daltetra.gh.core.storage.signoff;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.signoff.EnrichedSignoff;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.models.signoff.SignoffId;
import com.daltetra.gh.core.models.signoff.SignoffIdAndBPVId;
import com.daltetra.gh.core.storage.IItemBasedDAO;

import java.io.IOException;
import java.util.List;
import java.util.stream.Stream;

/**
 * Signoffs keyed by SignoffId; reads return the enriched form, writes take the plain Signoff.
 */
public interface ISignoffDAO extends IItemBasedDAO<SignoffId, Signoff, EnrichedSignoff> {

    /**
     * Lock all signoffs relating to the specified artifact
     */
    void lockByArtifact(String artifactId) throws DataStoreIOException;

    /**
     * Get all existing signoffs for the given artifact
     */
    List<EnrichedSignoff> listByArtifact(String artifactId) throws DataStoreIOException;

    /**
     * Delete all signoffs of the given artifact, each with its DELETE revision
     */
    default void deleteByArtifact(String artifactId) throws IOException {
        for (EnrichedSignoff enrichedSignoff : listByArtifact(artifactId)) {
            delete(enrichedSignoff.signoff.signoffId);
        }
    }

    /**
     * Get all signoffs that are not associated with a stepId in the list provided as a parameter
     */
    Stream<EnrichedSignoff> listForNonExistingSteps(BlueprintVersionId blueprintVersionId,
            List<String> stepsIds) throws DataStoreIOException;

    /**
     * Get all signoffs whose json contains the provided json token
     */
    List<EnrichedSignoff> listByJsonContainingJsonToken(String jsonToken) throws DataStoreIOException;

    /**
     * Get all signoffs scheduled to reset
     */
    List<SignoffIdAndBPVId> findScheduledSignoffsToReset() throws DataStoreIOException;

    /**
     * Return true if a reset is scheduled
     */
    boolean isSignoffScheduledToReset(SignoffId signoffId) throws DataStoreIOException;
}
