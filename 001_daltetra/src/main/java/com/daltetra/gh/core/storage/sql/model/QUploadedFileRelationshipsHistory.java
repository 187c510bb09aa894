/*
 * Maps the uploaded_file_relationships_history table for Querydsl SQL. Each row holds revision
 * columns together with copies of the uploaded-file relationship columns, and _revision_id is the
 * key. The constructors pass a schema and a table to RelationalPathBase and then call addMetadata,
 * so that each path field gets its column name, position, JDBC type and nullability. Compared with
 * uploaded_file_relationships, this table adds a nullable uploaded_file_relationship_json_data
 * column and declares no foreign key to uploaded_files or to artifacts. Queries use the static
 * instance, or build further aliases with the other constructors.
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
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QUploadedFileRelationshipsHistory is a Querydsl query type for QUploadedFileRelationshipsHistory
 */
public class QUploadedFileRelationshipsHistory extends RelationalPathBase<QUploadedFileRelationshipsHistory> {

    private static final long serialVersionUID = -333228614;

    /**
     * Shared instance whose alias is the table name; a second reference in one query needs an
     * instance with a different variable.
     */
    public static final QUploadedFileRelationshipsHistory uploadedFileRelationshipsHistory = new QUploadedFileRelationshipsHistory("uploaded_file_relationships_history");

    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    /**
     * The revision and relationship JSON columns are mapped to JDBC OTHER, so they are typed as
     * Object and the Java value comes from the driver.
     */
    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath uploadedFileRelationshipArtifactId = createString("uploadedFileRelationshipArtifactId");

    public final SimplePath<Object> uploadedFileRelationshipJson = createSimple("uploadedFileRelationshipJson", Object.class);

    /**
     * A JSON column with no counterpart in uploaded_file_relationships. It lacks notNull, so reads
     * must allow null.
     */
    public final SimplePath<Object> uploadedFileRelationshipJsonData = createSimple("uploadedFileRelationshipJsonData", Object.class);

    public final StringPath uploadedFileRelationshipUploadedFileId = createString("uploadedFileRelationshipUploadedFileId");

    /**
     * The key is _revision_id only, so one uploaded file id can appear in many history rows.
     */
    public final PrimaryKey<QUploadedFileRelationshipsHistory> uploadedFileRelationshipsHistoryPkey = createPrimaryKey(_revisionId);

    public QUploadedFileRelationshipsHistory(String variable) {
        super(QUploadedFileRelationshipsHistory.class, PathMetadataFactory.forVariable(variable), "public", "uploaded_file_relationships_history");
        addMetadata();
    }

    public QUploadedFileRelationshipsHistory(String variable, String schema, String table) {
        super(QUploadedFileRelationshipsHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QUploadedFileRelationshipsHistory(String variable, String schema) {
        super(QUploadedFileRelationshipsHistory.class, PathMetadataFactory.forVariable(variable), schema, "uploaded_file_relationships_history");
        addMetadata();
    }

    public QUploadedFileRelationshipsHistory(Path<? extends QUploadedFileRelationshipsHistory> path) {
        // Copies the type and metadata of the given path, while the schema stays public and the
        // table uploaded_file_relationships_history.
        super(path.getType(), path.getMetadata(), "public", "uploaded_file_relationships_history");
        addMetadata();
    }

    public QUploadedFileRelationshipsHistory(PathMetadata metadata) {
        super(QUploadedFileRelationshipsHistory.class, metadata, "public", "uploaded_file_relationships_history");
        addMetadata();
    }

    /**
     * Called after super by every constructor. The revision columns take positions 1 to 3 and 8,
     * and the relationship columns take 4 to 7. Timestamps record six fractional-second digits,
     * and text and JSON columns are sized Integer.MAX_VALUE.
     */
    public void addMetadata() {
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(8).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(uploadedFileRelationshipArtifactId, ColumnMetadata.named("uploaded_file_relationship_artifact_id").withIndex(4).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(uploadedFileRelationshipJson, ColumnMetadata.named("uploaded_file_relationship_json").withIndex(7).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(uploadedFileRelationshipJsonData, ColumnMetadata.named("uploaded_file_relationship_json_data").withIndex(6).ofType(Types.OTHER).withSize(2147483647));
        // Unlike the time-series id in time_series_relationships_history, the uploaded file id
        // here is notNull, as it is in the live table.
        addMetadata(uploadedFileRelationshipUploadedFileId, ColumnMetadata.named("uploaded_file_relationship_uploaded_file_id").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
