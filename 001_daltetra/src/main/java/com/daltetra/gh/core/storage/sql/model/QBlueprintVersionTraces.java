/*
 * Describes blueprint_version_traces to Querydsl SQL, keyed by the pair (blueprint id, version
 * id), so each blueprint version has at most one trace row. Two foreign keys to QBlueprintVersions
 * share the trace's blueprint id column: one pairs it with version_id, the other with the nullable
 * origin_version_id, so an origin, when present, is a version of the same blueprint. Constructors
 * set alias, schema and table and then call addMetadata to bind the paths to column names,
 * positions and JDBC types.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;

import java.sql.Types;
import java.util.Arrays;

/**
 * QBlueprintVersionTraces is a Querydsl query type for the blueprint_version_traces table
 */
public class QBlueprintVersionTraces extends com.querydsl.sql.RelationalPathBase<QBlueprintVersionTraces> {

    private static final long serialVersionUID = -148452872;

    /**
     * Shared instance aliased by the table name; linking a trace to its origin's trace in one
     * query needs a second alias.
     */
    public static final QBlueprintVersionTraces blueprintVersionTraces = new QBlueprintVersionTraces("blueprint_version_traces");

    public final StringPath blueprintVersionTraceBlueprintId = createString("blueprintVersionTraceBlueprintId");

    /**
     * JSON column typed as SimplePath of Object with Types.OTHER, so only generic operations
     * apply.
     */
    public final SimplePath<Object> blueprintVersionTraceJson = createSimple("blueprintVersionTraceJson", Object.class);

    public final StringPath blueprintVersionTraceOriginVersionId = createString("blueprintVersionTraceOriginVersionId");

    public final StringPath blueprintVersionTraceVersionId = createString("blueprintVersionTraceVersionId");

    /**
     * Composite key: blueprint id first, then version id, matching column positions 1 and 2.
     */
    public final com.querydsl.sql.PrimaryKey<QBlueprintVersionTraces> blueprintVersionTracesPkey = createPrimaryKey(blueprintVersionTraceBlueprintId, blueprintVersionTraceVersionId);

    /**
     * Pairs blueprint id with origin version id by list position; since origin_version_id is
     * nullable, a trace without an origin has no referenced version through this key.
     */
    public final com.querydsl.sql.ForeignKey<QBlueprintVersions> blueprintVersionTracesBlueprintVersionTracBlueprinFkey1 = createForeignKey(Arrays.asList(blueprintVersionTraceBlueprintId, blueprintVersionTraceOriginVersionId), Arrays.asList("blueprint_version_blueprint_id", "blueprint_version_version_id"));

    /**
     * Pairs blueprint id with version id, so every trace belongs to an existing blueprint version
     * row.
     */
    public final com.querydsl.sql.ForeignKey<QBlueprintVersions> blueprintVersionTracesBlueprintVersionTracBlueprintFkey = createForeignKey(Arrays.asList(blueprintVersionTraceBlueprintId, blueprintVersionTraceVersionId), Arrays.asList("blueprint_version_blueprint_id", "blueprint_version_version_id"));

    /**
     * The variable becomes the SQL alias; schema public and this table name are fixed.
     */
    public QBlueprintVersionTraces(String variable) {
        super(QBlueprintVersionTraces.class, PathMetadataFactory.forVariable(variable), "public", "blueprint_version_traces");
        addMetadata();
    }

    /**
     * Overrides schema and table while keeping the column layout.
     */
    public QBlueprintVersionTraces(String variable, String schema, String table) {
        super(QBlueprintVersionTraces.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QBlueprintVersionTraces(String variable, String schema) {
        super(QBlueprintVersionTraces.class, PathMetadataFactory.forVariable(variable), schema, "blueprint_version_traces");
        addMetadata();
    }

    /**
     * Reuses an existing path's type and metadata and still registers column metadata.
     */
    public QBlueprintVersionTraces(Path<? extends QBlueprintVersionTraces> path) {
        super(path.getType(), path.getMetadata(), "public", "blueprint_version_traces");
        addMetadata();
    }

    public QBlueprintVersionTraces(PathMetadata metadata) {
        super(QBlueprintVersionTraces.class, metadata, "public", "blueprint_version_traces");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(blueprintVersionTraceBlueprintId, ColumnMetadata.named("blueprint_version_trace_blueprint_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(blueprintVersionTraceJson, ColumnMetadata.named("blueprint_version_trace_json").withIndex(4).ofType(Types.OTHER).withSize(2147483647).notNull());
        // No notNull here: this is the one optional column, and it sits at position 3 between the
        // key columns and the JSON.
        addMetadata(blueprintVersionTraceOriginVersionId, ColumnMetadata.named("blueprint_version_trace_origin_version_id").withIndex(3).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(blueprintVersionTraceVersionId, ColumnMetadata.named("blueprint_version_trace_version_id").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
