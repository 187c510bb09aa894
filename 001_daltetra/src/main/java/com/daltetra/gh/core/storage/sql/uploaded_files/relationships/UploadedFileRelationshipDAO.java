/*
 * Supplies the uploaded-file details that a generic SQL relationship DAO base class needs: the
 * relationship and entity tables, their key and JSON columns, the row mapper for reading
 * relationships back, how a history row is written, and which cache events a change produces. The
 * base class issues the queries; this class only answers its hook methods, so every returned path
 * must come from the matching generated table. Each history row stores the revision and the
 * relationship as JSONB in a separate history table.
 */
package com.daltetra.gh.core.storage.sql.uploaded_files.relationships;

import static com.daltetra.gh.core.storage.sql.model.QUploadedFileRelationships.uploadedFileRelationships;
import static com.daltetra.gh.core.storage.sql.model.QUploadedFileRelationshipsHistory.uploadedFileRelationshipsHistory;
import static com.daltetra.gh.core.storage.sql.model.QUploadedFiles.uploadedFiles;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.cache.CacheEvent.UploadedFileRelationshipsCacheEvent;
import com.daltetra.gh.core.models.cache.CacheEventGroup;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.history.RevisionType;
import com.daltetra.gh.core.models.relationships.RelationshipWithPreviousEntityId;
import com.daltetra.gh.core.models.relationships.UploadedFileRelationship;
import com.daltetra.gh.core.storage.sql.AbstractSQLRelationshipDAO;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.daltetra.gh.core.storage.uploaded_files.IUploadedFileRelationshipDAO;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringExpression;
import com.querydsl.sql.RelationalPath;
import com.querydsl.sql.dml.SQLInsertClause;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class UploadedFileRelationshipDAO extends AbstractSQLRelationshipDAO<UploadedFileRelationship> implements IUploadedFileRelationshipDAO {
    private static final DKULogger logger = DKULogger.getLogger("gh.storage.uploaded-files.relationships");

    /**
     * Spring injects this mapper; getRowMapper hands it to the base class to turn result rows back
     * into relationships.
     */
    @Autowired
    private UploadedFileRelationshipsRowMapper uploadedFileRelationshipsRowMapper;

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    @Override
    protected EntityType getEntityType() {
        return EntityType.UPLOADED_FILE_RELATIONSHIP;
    }

    @Override
    protected void sqlCreateRevision(RelationshipWithPreviousEntityId<UploadedFileRelationship> uploadedFileRelationship, HistoryRevision revision) throws DataStoreIOException {
        SQLInsertClause insertHistory = sqlQueryFactory
            .insert(uploadedFileRelationshipsHistory)
            .set(uploadedFileRelationshipsHistory._revisionJson, QueryBuilderUtils.toJsonb(revision))
            .set(uploadedFileRelationshipsHistory.uploadedFileRelationshipJson, QueryBuilderUtils.toJsonb(uploadedFileRelationship.relationship()))
        ;
        // The update returns the inserted row count. Anything other than one is raised as
        // DataStoreIOException, so a revision is never silently left without its history row.
        int ret = querydslJdbcTemplate.update(insertHistory);
        if (ret != 1) {
            throw new DataStoreIOException("Cannot create history item");
        }
    }

    @Override
    protected RelationalPath<?> getRelationshipTable() {
        return uploadedFileRelationships;
    }

    @Override
    protected RelationalPath<?> getEntityTable() {
        return uploadedFiles;
    }

    @Override
    protected StringExpression getEntityKey() {
        return uploadedFiles.uploadedFileId;
    }

    /**
     * Column in the relationship table holding the uploaded file id, as opposed to getEntityKey,
     * which is the id column of the uploaded files table itself.
     */
    @Override
    protected StringExpression getRelationshipEntityKey() {
        return uploadedFileRelationships.uploadedFileRelationshipUploadedFileId;
    }

    @Override
    protected StringExpression getArtifactIdKey() {
        return uploadedFileRelationships.uploadedFileRelationshipArtifactId;
    }

    @Override
    protected SimplePath<Object> getRelationshipJson() {
        return uploadedFileRelationships.uploadedFileRelationshipJson;
    }

    @Override
    protected RowMapper<UploadedFileRelationship> getRowMapper() {
        return uploadedFileRelationshipsRowMapper;
    }

    /**
     * Builds a single group with one event per relationship, all sharing the given revision type.
     * For example, two deleted relationships give one group with two events, and an empty list
     * still yields a group, just with no events.
     */
    @Override
    protected Set<CacheEventGroup<?>> getCacheEventGroup(List<UploadedFileRelationship> relationships, RevisionType revisionType) {
        CacheEventGroup<UploadedFileRelationshipsCacheEvent> eventsGroup = new CacheEventGroup<>(UploadedFileRelationshipsCacheEvent.class);
        eventsGroup.events.addAll(relationships.stream().map(r -> UploadedFileRelationshipsCacheEvent.build(revisionType, r)).toList());

        // Set.of returns an immutable one-element set, so callers cannot add further groups to it.
        return Set.of(eventsGroup);
    }
}
