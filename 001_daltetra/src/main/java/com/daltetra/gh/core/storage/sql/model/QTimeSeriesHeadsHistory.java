/*
 * Maps the time_series_heads_history table to Querydsl paths: four revision columns (revision id,
 * action id, payload, timestamp) followed by the same id and payload columns as time_series_heads.
 * Each constructor fixes the alias and table location through RelationalPathBase, then addMetadata
 * binds each path to its column. No primary or foreign key path is created here. _revision_id is
 * the one column registered without a non-null flag.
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
 * QTimeSeriesHeadsHistory is a Querydsl query type for QTimeSeriesHeadsHistory
 */
public class QTimeSeriesHeadsHistory extends com.querydsl.sql.RelationalPathBase<QTimeSeriesHeadsHistory> {

    private static final long serialVersionUID = 172343114;

    /**
     * Default instance aliased as the table name.
     */
    public static final QTimeSeriesHeadsHistory timeSeriesHeadsHistory = new QTimeSeriesHeadsHistory("time_series_heads_history");

    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath timeSeriesHeadId = createString("timeSeriesHeadId");

    public final SimplePath<Object> timeSeriesHeadJson = createSimple("timeSeriesHeadJson", Object.class);

    public QTimeSeriesHeadsHistory(String variable) {
        super(QTimeSeriesHeadsHistory.class, PathMetadataFactory.forVariable(variable), "public", "time_series_heads_history");
        addMetadata();
    }

    /**
     * Targets any schema and table that have the same column layout.
     */
    public QTimeSeriesHeadsHistory(String variable, String schema, String table) {
        super(QTimeSeriesHeadsHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QTimeSeriesHeadsHistory(String variable, String schema) {
        super(QTimeSeriesHeadsHistory.class, PathMetadataFactory.forVariable(variable), schema, "time_series_heads_history");
        addMetadata();
    }

    /**
     * Copies type and metadata from an existing path; schema and table stay
     * public.time_series_heads_history.
     */
    public QTimeSeriesHeadsHistory(Path<? extends QTimeSeriesHeadsHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "time_series_heads_history");
        addMetadata();
    }

    /**
     * Takes ready-made path metadata, such as an alias built by PathMetadataFactory.
     */
    public QTimeSeriesHeadsHistory(PathMetadata metadata) {
        super(QTimeSeriesHeadsHistory.class, metadata, "public", "time_series_heads_history");
        addMetadata();
    }

    /**
     * Registration order does not matter: withIndex sets the column's ordinal position, so
     * _revision_id is column 1 even though it is registered second.
     */
    public void addMetadata() {
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19));
        // 1111 is the JDBC Types.OTHER code, used for columns with no standard JDBC type;
        // 2147483647 is Integer.MAX_VALUE, meaning no length bound.
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(3).ofType(1111).withSize(2147483647).notNull());
        // Size 35 with 6 fractional digits describes a timestamp precise to microseconds.
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(4).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(timeSeriesHeadId, ColumnMetadata.named("time_series_head_id").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(timeSeriesHeadJson, ColumnMetadata.named("time_series_head_json").withIndex(6).ofType(1111).withSize(2147483647).notNull());
    }

}
