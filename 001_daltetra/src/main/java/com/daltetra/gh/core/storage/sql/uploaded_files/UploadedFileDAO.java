/*
 * Keeps uploaded files in one SQL table, each row holding a JSON description and the file's bytes,
 * with every add and delete copied into a history table. Ids come from a database sequence; reads
 * return the parsed description alone, a stream of them, or the description together with a binary
 * stream of the data. Uploads insert first and then record history, while deletes record history
 * first and then remove the row, because the history insert copies the live row. Database access
 * errors are logged and rethrown as DataStoreIOException, and single-row lookups that find nothing
 * become NotFoundException.
 */
package com.daltetra.gh.core.storage.sql.uploaded_files;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.history.RevisionType;
import com.daltetra.gh.core.models.uploaded_files.UploadedFile;
import com.daltetra.gh.core.models.uploaded_files.UploadedFileDesc;
import com.daltetra.gh.core.services.history.IHistoryDataService;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;
import com.daltetra.gh.core.storage.sql.model.QUploadedFiles;
import com.daltetra.gh.core.storage.sql.model.QUploadedFilesHistory;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.daltetra.gh.core.storage.uploaded_files.IUploadedFileDAO;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLDeleteClause;
import com.querydsl.sql.dml.SQLInsertClause;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Types;
import java.util.List;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.jdbc.core.SqlParameterValue;
import org.springframework.jdbc.core.support.SqlLobValue;
import org.springframework.stereotype.Repository;

/**
 * This class is used to deal with {@link UploadedFile} bean data store in SQL
 */
@Repository
public class UploadedFileDAO extends AbstractPostgreSQLClient implements IUploadedFileDAO {

    private static final DKULogger logger = DKULogger.getLogger("gh.storage.uploaded_files");

    @Autowired
    private UploadedFileDescRowMapper uploadedFileDescRowMapper;

    /**
     * Creates the revision metadata stored with each history row written by insertHistoryRevision.
     */
    @Autowired
    protected IHistoryDataService historyDataService;

    @Override
    public String newId() throws IOException {
        try {
            // Each call consumes one value of the uploaded_files_seq sequence, e.g. 42, which is
            // returned as the decimal string "42"; a consumed value is not handed out again even
            // if no row is ever inserted with it.
            final SQLQuery<Long> sqlQuery = sqlQueryFactory.select(SQLExpressions.nextval("uploaded_files_seq"));
            final long seq = querydslJdbcTemplate.queryForObject(sqlQuery, Long.class);
            return Long.toString(seq);
        }
        catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public boolean exists(String id) throws IOException {
        try {
            // Selects a constant per matching row, so no file column is read; an empty result
            // means the id is absent.
            SQLQuery<Integer> query = sqlQueryFactory.select(Expressions.constant(1)).from(QUploadedFiles.uploadedFiles).where(QUploadedFiles.uploadedFiles.uploadedFileId.eq(id));
            return !querydslJdbcTemplate.query(query, new SingleColumnRowMapper<>(String.class)).isEmpty();
        }
        catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public UploadedFileDesc getUploadedFileDesc(String id) throws IOException {
        try {
            SQLQuery<?> query = sqlQueryFactory.select(QUploadedFiles.uploadedFiles.uploadedFileJson).from(QUploadedFiles.uploadedFiles).where(QUploadedFiles.uploadedFiles.uploadedFileId.eq(id));
            // queryForObject requires exactly one row; zero rows raise an
            // IncorrectResultSizeDataAccessException subtype, which the first catch turns into
            // NotFoundException before the broader DataAccessException catch can see it.
            return querydslJdbcTemplate.queryForObject(query, uploadedFileDescRowMapper);
        }
        catch (IncorrectResultSizeDataAccessException e) {
            throw new NotFoundException("Uploaded file does not exist: " + id);
        }
        catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public Stream<UploadedFileDesc> listUploadedFileDescStream(List<String> ids) throws IOException {
        try {
            // Ids not in the table are simply missing from the result, a duplicated id still
            // matches each record once, and no order is imposed on the returned descriptions.
            SQLQuery<?> query = sqlQueryFactory.select(QUploadedFiles.uploadedFiles.uploadedFileJson).from(QUploadedFiles.uploadedFiles).where(QUploadedFiles.uploadedFiles.uploadedFileId.in(ids));
            return querydslJdbcTemplate.queryForStream(query, uploadedFileDescRowMapper);
        }
        catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public UploadedFile getUploadedFile(String id) throws IOException {
        try {
            SQLQuery<?> query = sqlQueryFactory
                    .select(QUploadedFiles.uploadedFiles.uploadedFileJson, QUploadedFiles.uploadedFiles.uploadedFileData)
                    .from(QUploadedFiles.uploadedFiles)
                    .where(QUploadedFiles.uploadedFiles.uploadedFileId.eq(id));
            // The mapper reads both selected columns by name: the JSON is parsed into the
            // description and the data column is handed over as a binary stream rather than loaded
            // as a byte array.
            return querydslJdbcTemplate.queryForObject(query, (rs, rowNumber) -> {
                return UploadedFile.build(
                        JSON.parse(rs.getString(ColumnMetadata.getName(QUploadedFiles.uploadedFiles.uploadedFileJson)), UploadedFileDesc.class),
                        rs.getBinaryStream(ColumnMetadata.getName(QUploadedFiles.uploadedFiles.uploadedFileData)));
            });
        }
        catch (IncorrectResultSizeDataAccessException e) {
            throw new NotFoundException("Uploaded file does not exist: " + id);
        }
        catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public UploadedFileDesc uploadFile(UploadedFileDesc uploadedFileDesc, InputStream is, long size) throws IOException {
        try {
            SQLInsertClause query = sqlQueryFactory
                    .insert(QUploadedFiles.uploadedFiles)
                    .columns(
                            QUploadedFiles.uploadedFiles.uploadedFileJson, QUploadedFiles.uploadedFiles.uploadedFileData
                    ).values(
                            QueryBuilderUtils.toJsonbAsExpression(uploadedFileDesc), new SqlParameterValue(Types.BLOB, new SqlLobValue(is, (int) size))
                    );
            // Adds a returning clause for the JSON column, so the insert yields the stored
            // description as a one-row result that queryForObject can map.
            QueryBuilderUtils.withReturning(query, QUploadedFiles.uploadedFiles.uploadedFileJson);
            UploadedFileDesc insertResult = querydslJdbcTemplate.queryForObject(query, uploadedFileDescRowMapper);
            // History is written after the insert because insertHistoryRevision copies the row it
            // finds by id; the id is taken from the returned JSON.
            insertHistoryRevision(RevisionType.ADD, insertResult.id);
            return insertResult;
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public void deleteUploadedFile(String id) throws IOException {
        // The existence check runs before the try, so a missing id fails with DataStoreIOException
        // rather than NotFoundException, and database errors during the check are wrapped by
        // exists itself.
        if (!exists(id)) throw new DataStoreIOException("Cannot delete uploaded file: " + id);
        try {
            // The history copy must come before the delete, because its subqueries read the row's
            // JSON and bytes and would find nothing afterwards.
            insertHistoryRevision(RevisionType.DELETE, id);
            final SQLDeleteClause query = sqlQueryFactory.delete(QUploadedFiles.uploadedFiles).where(QUploadedFiles.uploadedFiles.uploadedFileId.eq(id));
            // Exactly one row must be removed; any other count is reported as a failed delete.
            final boolean ret = querydslJdbcTemplate.update(query) == 1;
            if (!ret) throw new DataStoreIOException("Cannot delete uploaded file: " + id);
        }
        catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Writes one history row holding the new revision plus copies of the file's current JSON and
     * bytes, taken by subqueries inside the same insert so the data never passes through Java.
     * DataAccessException is not caught here; both callers invoke it inside their try blocks,
     * which log and wrap it.
     */
    private void insertHistoryRevision(RevisionType revisionType, String id) throws IOException {
        HistoryRevision historyRevision = historyDataService.createRevision(revisionType, EntityType.UPLOADED_FILE);
        SQLQuery<Object> selectJson = SQLExpressions.select(QUploadedFiles.uploadedFiles.uploadedFileJson).from(QUploadedFiles.uploadedFiles).where(QUploadedFiles.uploadedFiles.uploadedFileId.eq(id));
        SQLQuery<byte[]> selectData = SQLExpressions.select(QUploadedFiles.uploadedFiles.uploadedFileData).from(QUploadedFiles.uploadedFiles).where(QUploadedFiles.uploadedFiles.uploadedFileId.eq(id));
        SQLInsertClause insertHistory = sqlQueryFactory
                .insert(QUploadedFilesHistory.uploadedFilesHistory)
                .set(QUploadedFilesHistory.uploadedFilesHistory._revisionJson, QueryBuilderUtils.toJsonb(historyRevision))
                .set(QUploadedFilesHistory.uploadedFilesHistory.uploadedFileData, selectData)
                .set(QUploadedFilesHistory.uploadedFilesHistory.uploadedFileJson, (Object) selectJson);
        querydslJdbcTemplate.update(insertHistory);
    }


}
