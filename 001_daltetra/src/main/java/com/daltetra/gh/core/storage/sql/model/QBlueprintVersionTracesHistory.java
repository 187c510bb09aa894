/*
 * Describes blueprint_version_traces_history to Querydsl SQL: revision id, action id, revision
 * JSON and timestamp, plus copies of a trace's blueprint id, version id, optional origin version
 * id and JSON. The primary key is the revision id alone, so one (blueprint, version) pair can have
 * many history rows. No foreign keys are declared, so these rows keep no reference to blueprint
 * versions in this metadata. Constructors set alias, schema and table, then call addMetadata to
 * bind each path to its column name, position, type and nullability.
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

import java.sql.Types;

/**
 * QBlueprintVersionTracesHistory is a Querydsl query type for the blueprint_version_traces_history table
 */
public class QBlueprintVersionTracesHistory extends com.querydsl.sql.RelationalPathBase<QBlueprintVersionTracesHistory> {

    private static final long serialVersionUID = -621737092;

    /**
     * Shared instance aliased by the table name; comparing two revisions of one trace needs a
     * second alias.
     */
    public static final QBlueprintVersionTracesHistory blueprintVersionTracesHistory = new QBlueprintVersionTracesHistory("blueprint_version_traces_history");

    /**
     * The createNumber string is the Java property name; the column _revision_action_id is
     * attached in addMetadata.
     */
    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    /**
     * JSON columns use SimplePath of Object with Types.OTHER, so Querydsl gives them only generic
     * operations.
     */
    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath blueprintVersionTraceBlueprintId = createString("blueprintVersionTraceBlueprintId");

    public final SimplePath<Object> blueprintVersionTraceJson = createSimple("blueprintVersionTraceJson", Object.class);

    public final StringPath blueprintVersionTraceOriginVersionId = createString("blueprintVersionTraceOriginVersionId");

    public final StringPath blueprintVersionTraceVersionId = createString("blueprintVersionTraceVersionId");

    /**
     * Keyed by _revisionId alone, unlike the live traces table's composite (blueprint id, version
     * id) key.
     */
    public final com.querydsl.sql.PrimaryKey<QBlueprintVersionTracesHistory> blueprintVersionTracesHistoryPkey = createPrimaryKey(_revisionId);

    /**
     * The variable becomes the SQL alias; schema public and this table name are fixed.
     */
    public QBlueprintVersionTracesHistory(String variable) {
        super(QBlueprintVersionTracesHistory.class, PathMetadataFactory.forVariable(variable), "public", "blueprint_version_traces_history");
        addMetadata();
    }

    /**
     * Overrides schema and table names, keeping the column layout.
     */
    public QBlueprintVersionTracesHistory(String variable, String schema, String table) {
        super(QBlueprintVersionTracesHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QBlueprintVersionTracesHistory(String variable, String schema) {
        super(QBlueprintVersionTracesHistory.class, PathMetadataFactory.forVariable(variable), schema, "blueprint_version_traces_history");
        addMetadata();
    }

    /**
     * Copies type and metadata from an existing path and still registers column metadata.
     */
    public QBlueprintVersionTracesHistory(Path<? extends QBlueprintVersionTracesHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "blueprint_version_traces_history");
        addMetadata();
    }

    public QBlueprintVersionTracesHistory(PathMetadata metadata) {
        super(QBlueprintVersionTracesHistory.class, metadata, "public", "blueprint_version_traces_history");
        addMetadata();
    }

    /**
     * Positions: revision id 1, action id 2, revision JSON 3, blueprint id 4, version id 5, origin
     * 6, trace JSON 7, timestamp 8 as the last column.
     */
    public void addMetadata() {
        // Size 19 is the digit count of the largest BIGINT value.
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
        // withDigits(6) records microsecond precision for the revision timestamp.
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(8).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(blueprintVersionTraceBlueprintId, ColumnMetadata.named("blueprint_version_trace_blueprint_id").withIndex(4).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(blueprintVersionTraceJson, ColumnMetadata.named("blueprint_version_trace_json").withIndex(7).ofType(Types.OTHER).withSize(2147483647).notNull());
        // Left without notNull, as in the live traces table, so history rows may hold a null
        // origin.
        addMetadata(blueprintVersionTraceOriginVersionId, ColumnMetadata.named("blueprint_version_trace_origin_version_id").withIndex(6).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(blueprintVersionTraceVersionId, ColumnMetadata.named("blueprint_version_trace_version_id").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
