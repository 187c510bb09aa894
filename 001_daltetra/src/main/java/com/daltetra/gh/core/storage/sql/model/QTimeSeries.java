/*
 * Describes the time_series table to Querydsl SQL: a text series id, a Types.OTHER payload and a
 * timestamp, all not null. Rows are keyed by series id and timestamp together, so one series holds
 * many rows, one per instant. Each constructor sets schema, table and alias, then calls
 * addMetadata to bind the paths to their column names and types.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;

import java.sql.Types;

/**
 * QTimeSeries is a Querydsl query type for QTimeSeries
 */
public class QTimeSeries extends com.querydsl.sql.RelationalPathBase<QTimeSeries> {

    private static final long serialVersionUID = -709964247;

    /**
     * Shared default instance aliased time_series; another variable name gives a second alias, for
     * example to compare two points of one series.
     */
    public static final QTimeSeries timeSeries = new QTimeSeries("time_series");

    public final StringPath timeSeriesId = createString("timeSeriesId");

    public final SimplePath<Object> timeSeriesJson = createSimple("timeSeriesJson", Object.class);

    /**
     * Part of the key and read as OffsetDateTime.
     */
    public final DateTimePath<java.time.OffsetDateTime> timeSeriesTimestamp = createDateTime("timeSeriesTimestamp", java.time.OffsetDateTime.class);

    /**
     * For example, series x at two distinct timestamps gives two rows, while repeating both the
     * same id and the same timestamp breaks the key.
     */
    public final com.querydsl.sql.PrimaryKey<QTimeSeries> timeSeriesPkey = createPrimaryKey(timeSeriesId, timeSeriesTimestamp);

    public QTimeSeries(String variable) {
        super(QTimeSeries.class, PathMetadataFactory.forVariable(variable), "public", "time_series");
        addMetadata();
    }

    public QTimeSeries(String variable, String schema, String table) {
        super(QTimeSeries.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QTimeSeries(String variable, String schema) {
        super(QTimeSeries.class, PathMetadataFactory.forVariable(variable), schema, "time_series");
        addMetadata();
    }

    public QTimeSeries(Path<? extends QTimeSeries> path) {
        super(path.getType(), path.getMetadata(), "public", "time_series");
        addMetadata();
    }

    public QTimeSeries(PathMetadata metadata) {
        super(QTimeSeries.class, metadata, "public", "time_series");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(timeSeriesId, ColumnMetadata.named("time_series_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        // The payload sits at position 2, between the id and the timestamp.
        addMetadata(timeSeriesJson, ColumnMetadata.named("time_series_json").withIndex(2).ofType(Types.OTHER).withSize(Integer.MAX_VALUE).notNull());
        // Stores 6 fractional-second digits, so two timestamps that differ only below a
        // microsecond fall on the same key value.
        addMetadata(timeSeriesTimestamp, ColumnMetadata.named("time_series_timestamp").withIndex(3).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
    }

}
