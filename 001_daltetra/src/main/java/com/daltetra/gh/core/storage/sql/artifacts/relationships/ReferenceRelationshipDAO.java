/*
 * Stores reference relationships between artifacts by giving the generic SQL relationship base
 * class the tables, key columns, JSON column and row mapper it works with, and by writing history
 * revisions. The relationship table carries two artifact ids: the "from" column is returned as the
 * artifact id key and the "to" column as the relationship's entity key, while the artifacts
 * table's artifact id is the entity key. A history revision is a new row holding JSONB snapshots
 * of both the revision metadata and the relationship.
 */
package com.daltetra.gh.core.storage.sql.artifacts.relationships;

import static com.daltetra.gh.core.storage.sql.model.QArtifacts.artifacts;
import static com.daltetra.gh.core.storage.sql.model.QReferenceRelationships.referenceRelationships;
import static com.daltetra.gh.core.storage.sql.model.QReferenceRelationshipsHistory.referenceRelationshipsHistory;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.toJsonb;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.relationships.ReferenceRelationship;
import com.daltetra.gh.core.storage.artifacts.IReferenceRelationshipDAO;
import com.daltetra.gh.core.storage.sql.AbstractSQLRelationshipDAO;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringExpression;
import com.querydsl.sql.RelationalPath;
import com.querydsl.sql.dml.SQLInsertClause;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class ReferenceRelationshipDAO
        extends AbstractSQLRelationshipDAO<ReferenceRelationship>
        implements IReferenceRelationshipDAO {
    private static final DKULogger logger = DKULogger.getLogger("gh.storage.artifacts.relationships");

    /**
     * Injected by Spring and handed out unchanged through getRowMapper, so every row the base
     * class reads is decoded by it.
     */
    @Autowired
    private ReferenceRelationshipsRowMapper referenceRelationshipsRowMapper;

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    @Override
    protected EntityType getEntityType() {
        return EntityType.REFERENCE_RELATIONSHIP;
    }

    @Override
    protected void sqlCreateRevision(ReferenceRelationship referenceRelationship, HistoryRevision revision)
            throws DataStoreIOException {
        // Both values are serialized in full, so a history row stands on its own and does not
        // point back at the live relationship row.
        SQLInsertClause insertHistory = sqlQueryFactory.insert(referenceRelationshipsHistory)
                .set(referenceRelationshipsHistory._revisionJson, toJsonb(revision))
                .set(referenceRelationshipsHistory.referenceRelationshipJson, toJsonb(referenceRelationship));
        // The update returns the inserted row count, and anything but exactly one is reported as a
        // failure.
        int ret = querydslJdbcTemplate.update(insertHistory);
        if (ret != 1) {
            throw new DataStoreIOException("Cannot create history item");
        }
    }

    @Override
    protected RelationalPath<?> getRelationshipTable() {
        return referenceRelationships;
    }

    @Override
    protected RelationalPath<?> getEntityTable() {
        return artifacts;
    }

    @Override
    protected StringExpression getEntityKey() {
        return artifacts.artifactId;
    }

    @Override
    protected StringExpression getRelationshipEntityKey() {
        // The target artifact id of a relationship; its counterpart, the source artifact id, is
        // returned by getArtifactIdKey.
        return referenceRelationships.referenceRelationshipArtifactIdTo;
    }

    @Override
    protected StringExpression getArtifactIdKey() {
        return referenceRelationships.referenceRelationshipArtifactIdFrom;
    }

    @Override
    protected SimplePath<Object> getRelationshipJson() {
        return referenceRelationships.referenceRelationshipJson;
    }

    @Override
    protected RowMapper<ReferenceRelationship> getRowMapper() {
        return referenceRelationshipsRowMapper;
    }
}
