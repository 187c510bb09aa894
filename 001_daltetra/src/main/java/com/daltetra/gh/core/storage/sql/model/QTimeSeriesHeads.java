/*
 * Maps the time_series_heads table in the public schema to Querydsl paths: a text id that is the
 * primary key and an untyped column of JDBC type OTHER. Every constructor passes a table location
 * to RelationalPathBase and then calls addMetadata. That call binds each path to its SQL column
 * name, ordinal position, JDBC type and non-null flag. The path fields already exist at that point
 * because Java runs field initializers right after the super call.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;

import java.sql.Types;

/**
 * QTimeSeriesHeads is a Querydsl query type for QTimeSeriesHeads
 */
public class QTimeSeriesHeads extends com.querydsl.sql.RelationalPathBase<QTimeSeriesHeads> {

    private static final long serialVersionUID = 1467916778;

    /**
     * Default instance; queries that use it write the alias time_series_heads after the table
     * name.
     */
    public static final QTimeSeriesHeads timeSeriesHeads = new QTimeSeriesHeads("time_series_heads");

    public final StringPath timeSeriesHeadId = createString("timeSeriesHeadId");

    public final SimplePath<Object> timeSeriesHeadJson = createSimple("timeSeriesHeadJson", Object.class);

    public final com.querydsl.sql.PrimaryKey<QTimeSeriesHeads> timeSeriesHeadsPkey = createPrimaryKey(timeSeriesHeadId);

    /**
     * Inverse link: rows of QTimeSeries point at this table's id through their time_series_id
     * column.
     */
    public final com.querydsl.sql.ForeignKey<QTimeSeries> _timeSeries_timeSeriesIdFkey = createInvForeignKey(timeSeriesHeadId, "time_series_id");

    public QTimeSeriesHeads(String variable) {
        super(QTimeSeriesHeads.class, PathMetadataFactory.forVariable(variable), "public", "time_series_heads");
        addMetadata();
    }

    /**
     * Places the same columns on a caller-chosen schema and table while keeping the alias given in
     * variable.
     */
    public QTimeSeriesHeads(String variable, String schema, String table) {
        super(QTimeSeriesHeads.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QTimeSeriesHeads(String variable, String schema) {
        super(QTimeSeriesHeads.class, PathMetadataFactory.forVariable(variable), schema, "time_series_heads");
        addMetadata();
    }

    /**
     * Reuses an existing path's type and metadata, so an alias created elsewhere keeps working;
     * schema and table stay fixed.
     */
    public QTimeSeriesHeads(Path<? extends QTimeSeriesHeads> path) {
        super(path.getType(), path.getMetadata(), "public", "time_series_heads");
        addMetadata();
    }

    public QTimeSeriesHeads(PathMetadata metadata) {
        super(QTimeSeriesHeads.class, metadata, "public", "time_series_heads");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(timeSeriesHeadId, ColumnMetadata.named("time_series_head_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(timeSeriesHeadJson, ColumnMetadata.named("time_series_head_json").withIndex(2).ofType(1111).withSize(2147483647).notNull());
    }

}
