/*
 * Stores relationships of uploaded files in SQL by handing the inherited relationship DAO logic
 * the tables, key columns, JSON column, row mapper, logger and entity type it needs through its
 * protected overrides. It also writes one history row per revision, holding both the revision and
 * the relationship as JSONB. The uploaded-files table is the entity side, and the relationships
 * table holds one uploaded-file key and one artifact key per row.
 */
package com.daltetra.gh.core.storage.sql.uploaded_files.relationships;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.relationships.UploadedFileRelationship;
import com.daltetra.gh.core.storage.sql.AbstractSQLRelationshipDAO;
import com.daltetra.gh.core.storage.sql.model.QUploadedFileRelationships;
import com.daltetra.gh.core.storage.sql.model.QUploadedFileRelationshipsHistory;
import com.daltetra.gh.core.storage.sql.model.QUploadedFiles;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.daltetra.gh.core.storage.uploaded_files.IUploadedFileRelationshipDAO;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringExpression;
import com.querydsl.sql.RelationalPath;
import com.querydsl.sql.dml.SQLInsertClause;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class UploadedFileRelationshipDAO extends AbstractSQLRelationshipDAO<UploadedFileRelationship> implements IUploadedFileRelationshipDAO {
    
    /**
     * Shared by every instance and handed to the base class through getLogger, so its log lines
     * fall under this storage category.
     */
    private static final DKULogger logger = DKULogger.getLogger("gh.storage.uploaded-files.relationships");
    
    /**
     * Injected by Spring and returned from getRowMapper, so rows the base class reads come back as
     * UploadedFileRelationship objects.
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
    protected void sqlCreateRevision(UploadedFileRelationship uploadedFileRelationship, HistoryRevision revision) throws DataStoreIOException {
        // One insert sets both JSON columns of the history table, so each history row pairs the
        // revision metadata with a full snapshot of the relationship at that revision.
        SQLInsertClause insertHistory = sqlQueryFactory.insert(QUploadedFileRelationshipsHistory.uploadedFileRelationshipsHistory)
                .set(QUploadedFileRelationshipsHistory.uploadedFileRelationshipsHistory._revisionJson, QueryBuilderUtils.toJsonb(revision))
                .set(QUploadedFileRelationshipsHistory.uploadedFileRelationshipsHistory.uploadedFileRelationshipJson, QueryBuilderUtils.toJsonb(uploadedFileRelationship));

        // update returns the number of affected rows, and a single-row insert should report
        // exactly 1.
        int ret = querydslJdbcTemplate.update(insertHistory);
        // Any count other than 1 means the history row was not written, so the failure is raised
        // as DataStoreIOException instead of being ignored.
        if (ret != 1) {
            throw new DataStoreIOException("Cannot create history item");
        }
    }

    @Override
    protected RelationalPath<?> getRelationshipTable() {
        return QUploadedFileRelationships.uploadedFileRelationships;
    }

    @Override
    protected RelationalPath<?> getEntityTable() {
        // The entity table is the uploaded-files table, while getRelationshipTable gives the table
        // the relationships themselves live in.
        return QUploadedFiles.uploadedFiles;
    }

    @Override
    protected StringExpression getEntityKey() {
        // Key column on the entity table, paired with getRelationshipEntityKey, which names the
        // column in the relationships table holding an uploaded-file id.
        return QUploadedFiles.uploadedFiles.uploadedFileId;
    }

    @Override
    protected StringExpression getRelationshipEntityKey() {
        return QUploadedFileRelationships.uploadedFileRelationships.uploadedFileRelationshipUploadedFileId;
    }

    @Override
    protected StringExpression getArtifactIdKey() {
        // Column in the relationships table holding the artifact id on the other end of the
        // relationship.
        return QUploadedFileRelationships.uploadedFileRelationships.uploadedFileRelationshipArtifactId;
    }

    @Override
    protected SimplePath<Object> getRelationshipJson() {
        return QUploadedFileRelationships.uploadedFileRelationships.uploadedFileRelationshipJson;
    }

    @Override
    protected RowMapper<UploadedFileRelationship> getRowMapper() {
        return uploadedFileRelationshipsRowMapper;
    }
}
