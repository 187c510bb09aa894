/*
 * Describes the artifacts_history table to Querydsl SQL, so queries can name its columns through
 * typed path fields. Each public path field is a column property, and addMetadata ties each one to
 * its real column name, position, JDBC type and size. Every constructor calls addMetadata, so an
 * instance has its column mapping as soon as it exists. The static artifactsHistory instance
 * covers the usual single-alias query, and the other constructors allow another alias, schema or
 * table. The primary key is _revisionId alone, so each row is identified by its revision id.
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

/**
 * QArtifactsHistory is a Querydsl query type for QArtifactsHistory
 */
@SuppressWarnings("all")
public class QArtifactsHistory extends com.querydsl.sql.RelationalPathBase<QArtifactsHistory> {

    private static final long serialVersionUID = 1012375352L;

    /**
     * Shared default instance whose alias equals the table name; a query that needs the table
     * twice, such as a self-join, needs a second instance built with another variable name.
     */
    public static final QArtifactsHistory artifactsHistory = new QArtifactsHistory("artifacts_history");

    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    /**
     * Typed as Object because the column is JDBC type OTHER (1111 in addMetadata), so reads hand
     * back whatever the driver returns and callers must convert the value themselves.
     */
    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath artifactBlueprintId = createString("artifactBlueprintId");

    public final StringPath artifactId = createString("artifactId");

    public final SimplePath<Object> artifactJson = createSimple("artifactJson", Object.class);

    public final StringPath artifactVersionId = createString("artifactVersionId");

    /**
     * The key covers only _revisionId, so this declared key puts no uniqueness rule on
     * _revisionActionId or artifactId.
     */
    public final com.querydsl.sql.PrimaryKey<QArtifactsHistory> artifactsHistoryPkey = createPrimaryKey(_revisionId);

    public QArtifactsHistory(String variable) {
        super(QArtifactsHistory.class, PathMetadataFactory.forVariable(variable), "public", "artifacts_history");
        addMetadata();
    }

    /**
     * Both schema and table are taken from the caller, so the same column mapping can be pointed
     * at another table with the same columns.
     */
    public QArtifactsHistory(String variable, String schema, String table) {
        super(QArtifactsHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QArtifactsHistory(String variable, String schema) {
        super(QArtifactsHistory.class, PathMetadataFactory.forVariable(variable), schema, "artifacts_history");
        addMetadata();
    }

    /**
     * Type and metadata are copied from the given path, but the schema and table are fixed to
     * public.artifacts_history.
     */
    public QArtifactsHistory(Path<? extends QArtifactsHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "artifacts_history");
        addMetadata();
    }

    public QArtifactsHistory(PathMetadata metadata) {
        super(QArtifactsHistory.class, metadata, "public", "artifacts_history");
        addMetadata();
    }

    /**
     * withIndex is the column's 1-based position in the table, and ofType takes java.sql.Types
     * codes: -5 BIGINT, 1111 OTHER, 93 TIMESTAMP, 12 VARCHAR. Size 2147483647 is
     * Integer.MAX_VALUE, which marks a column with no length limit. Every column here is notNull.
     */
    public void addMetadata() {
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(-5).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(-5).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(3).ofType(1111).withSize(2147483647).notNull());
        // The timestamp is the last column, at position 8, after the artifact columns, so the
        // column order differs from the order of the fields.
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(8).ofType(93).withSize(35).withDigits(6).notNull());
        addMetadata(artifactBlueprintId, ColumnMetadata.named("artifact_blueprint_id").withIndex(5).ofType(12).withSize(2147483647).notNull());
        addMetadata(artifactId, ColumnMetadata.named("artifact_id").withIndex(4).ofType(12).withSize(2147483647).notNull());
        addMetadata(artifactJson, ColumnMetadata.named("artifact_json").withIndex(7).ofType(1111).withSize(2147483647).notNull());
        addMetadata(artifactVersionId, ColumnMetadata.named("artifact_version_id").withIndex(6).ofType(12).withSize(2147483647).notNull());
    }

}
