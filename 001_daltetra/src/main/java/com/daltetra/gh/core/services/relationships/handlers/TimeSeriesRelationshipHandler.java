/*
 * Spring service for time-series relationships. Storage calls go through the inherited methods to
 * the injected time-series relationship DAO. Validation is limited to the shared uniqueness check.
 */
package com.daltetra.gh.core.services.relationships.handlers;

import com.daltetra.gh.core.models.relationships.TimeSeriesRelationship;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.storage.time_series.ITimeSeriesRelationshipDAO;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TimeSeriesRelationshipHandler extends AbstractRelationshipHandler<TimeSeriesRelationship> implements ITimeSeriesRelationshipHandler {

    @Autowired
    private ITimeSeriesRelationshipDAO timeSeriesRelationshipDAO;

    @Override
    protected ITimeSeriesRelationshipDAO getDAO() {
        return this.timeSeriesRelationshipDAO;
    }

    @Override
    public Class<TimeSeriesRelationship> getRelationshipClazz() {
        return TimeSeriesRelationship.class;
    }

    /**
     * The context is not read; the only rule is that no time-series id is already stored for
     * another artifact.
     */
    @Override
    @GHMandatoryTransaction
    public void validateRelationships(List<TimeSeriesRelationship> relationships, RelationshipValidationContext validationContext) throws IOException {
        validateUniqueRelationships(relationships);
    }
}
