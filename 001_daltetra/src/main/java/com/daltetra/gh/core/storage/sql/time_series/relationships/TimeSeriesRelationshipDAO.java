/*
 * Stores time series relationships in SQL by supplying the generic relationship DAO base with its
 * tables, key columns, JSON column, row mapper, entity type and logger, all fixed to the generated
 * time series query types. Its one piece of real logic writes a history row that pairs a revision
 * with a full JSON snapshot of the relationship. getEntityKey and getRelationshipEntityKey name
 * the time series id on the time series table and on the relationship table, which is how the two
 * tables line up.
 */
package com.daltetra.gh.core.storage.sql.time_series.relationships;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.relationships.TimeSeriesRelationship;
import com.daltetra.gh.core.storage.sql.AbstractSQLRelationshipDAO;
import com.daltetra.gh.core.storage.sql.model.QTimeSeries;
import com.daltetra.gh.core.storage.sql.model.QTimeSeriesRelationships;
import com.daltetra.gh.core.storage.sql.model.QTimeSeriesRelationshipsHistory;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.daltetra.gh.core.storage.time_series.ITimeSeriesRelationshipDAO;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringExpression;
import com.querydsl.sql.RelationalPath;
import com.querydsl.sql.dml.SQLInsertClause;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * SQL DAO for time series relationships
 */
@Repository
public class TimeSeriesRelationshipDAO extends AbstractSQLRelationshipDAO<TimeSeriesRelationship> implements ITimeSeriesRelationshipDAO {

    /**
     * Shared by every instance and handed to the base class through getLogger, so its messages are
     * logged under this category.
     */
    private static final DKULogger logger = DKULogger.getLogger("gh.storage.time_series.relationships");

    /**
     * Field-injected by Spring and handed out unchanged by getRowMapper; it parses the same JSON
     * column that getRelationshipJson names.
     */
    @Autowired
    private TimeSeriesRelationshipsRowMapper timeSeriesRelationshipsRowMapper;

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    @Override
    protected EntityType getEntityType() {
        return EntityType.TIME_SERIES_RELATIONSHIP;
    }

    @Override
    protected void sqlCreateRevision(TimeSeriesRelationship timeSeriesRelationship, HistoryRevision revision) throws DataStoreIOException {
        // Both columns receive JSON converted by QueryBuilderUtils.toJsonb: the revision metadata
        // and the whole relationship as it stands, so each history row is a self-contained
        // snapshot.
        SQLInsertClause insertHistory = sqlQueryFactory
                .insert(QTimeSeriesRelationshipsHistory.timeSeriesRelationshipsHistory)
                .set(QTimeSeriesRelationshipsHistory.timeSeriesRelationshipsHistory._revisionJson, QueryBuilderUtils.toJsonb(revision))
                .set(QTimeSeriesRelationshipsHistory.timeSeriesRelationshipsHistory.timeSeriesRelationshipJson, QueryBuilderUtils.toJsonb(timeSeriesRelationship));
        final int ret = querydslJdbcTemplate.update(insertHistory);
        // update returns the affected row count; a single-row insert must report exactly 1, and 0
        // or any other count becomes a DataStoreIOException.
        if(ret  != 1)
        {
            throw new DataStoreIOException("Cannot create history item");
        }
    }

    @Override
    protected RelationalPath<?> getRelationshipTable() {
        return QTimeSeriesRelationships.timeSeriesRelationships;
    }

    @Override
    protected RelationalPath<?> getEntityTable() {
        return QTimeSeries.timeSeries;
    }

    @Override
    protected StringExpression getEntityKey() {
        return QTimeSeries.timeSeries.timeSeriesId;
    }

    @Override
    protected StringExpression getRelationshipEntityKey() {
        return QTimeSeriesRelationships.timeSeriesRelationships.timeSeriesRelationshipTimeSeriesId;
    }

    @Override
    protected StringExpression getArtifactIdKey() {
        return QTimeSeriesRelationships.timeSeriesRelationships.timeSeriesRelationshipArtifactId;
    }

    @Override
    protected SimplePath<Object> getRelationshipJson() {
        return QTimeSeriesRelationships.timeSeriesRelationships.timeSeriesRelationshipJson;
    }

    @Override
    protected RowMapper<TimeSeriesRelationship> getRowMapper() {
        return timeSeriesRelationshipsRowMapper;
    }

}
