/*
 * Describes the uploaded_files_history table for Querydsl SQL queries: each public field is a
 * typed path for one column, and addMetadata binds those paths to column names, ordinal positions,
 * JDBC types, sizes and nullability. Every constructor runs addMetadata right after the base
 * constructor, so any instance, including the shared static one, carries the full column metadata.
 * Rows are keyed by _revisionId alone, so one uploaded file id can appear in many rows.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QUploadedFilesHistory is a Querydsl query type for QUploadedFilesHistory
 */
public class QUploadedFilesHistory extends RelationalPathBase<QUploadedFilesHistory> {

    private static final long serialVersionUID = -864633630;

    /**
     * Shared default instance whose query alias is the table name itself; a query that needs this
     * table twice must build a second instance with another variable.
     */
    public static final QUploadedFilesHistory uploadedFilesHistory = new QUploadedFilesHistory("uploaded_files_history");

    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    /**
     * JSON-like columns are exposed as plain Object paths, so the Java type of the value read
     * depends on how the JDBC driver maps Types.OTHER.
     */
    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    /**
     * The only column here without notNull, so a row may hold no binary content while its id and
     * JSON are still required.
     */
    public final SimplePath<byte[]> uploadedFileData = createSimple("uploadedFileData", byte[].class);

    public final StringPath uploadedFileId = createString("uploadedFileId");

    public final SimplePath<Object> uploadedFileJson = createSimple("uploadedFileJson", Object.class);

    public final com.querydsl.sql.PrimaryKey<QUploadedFilesHistory> uploadedFilesHistoryPkey = createPrimaryKey(_revisionId);

    public QUploadedFilesHistory(String variable) {
        super(QUploadedFilesHistory.class, PathMetadataFactory.forVariable(variable), "public", "uploaded_files_history");
        addMetadata();
    }

    public QUploadedFilesHistory(String variable, String schema, String table) {
        super(QUploadedFilesHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QUploadedFilesHistory(String variable, String schema) {
        super(QUploadedFilesHistory.class, PathMetadataFactory.forVariable(variable), schema, "uploaded_files_history");
        addMetadata();
    }

    /**
     * Takes type and metadata from the given path but still binds it to
     * public.uploaded_files_history, not to any table the path might name.
     */
    public QUploadedFilesHistory(Path<? extends QUploadedFilesHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "uploaded_files_history");
        addMetadata();
    }

    public QUploadedFilesHistory(PathMetadata metadata) {
        super(QUploadedFilesHistory.class, metadata, "public", "uploaded_files_history");
        addMetadata();
    }

    /**
     * Sizes follow JDBC conventions: 19 is the digit count of the largest BIGINT, 2147483647
     * equals Integer.MAX_VALUE for unbounded text, JSON and binary, and the timestamp's 6 digits
     * are microseconds. withIndex gives the column's ordinal, so _revisionTimestamp sits last at
     * position 7 although it is declared among the revision fields.
     */
    public void addMetadata() {
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(7).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(uploadedFileData, ColumnMetadata.named("uploaded_file_data").withIndex(6).ofType(Types.BINARY).withSize(2147483647));
        addMetadata(uploadedFileId, ColumnMetadata.named("uploaded_file_id").withIndex(4).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(uploadedFileJson, ColumnMetadata.named("uploaded_file_json").withIndex(5).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
