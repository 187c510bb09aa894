/*
 * Describes the time_series_history table to Querydsl SQL so that queries can name its columns
 * through typed path fields instead of raw strings. Each constructor hands a variable, a schema
 * and a table name to RelationalPathBase and then calls addMetadata, which binds every path field
 * to its SQL column name, position, JDBC type and nullability. Each row pairs revision columns
 * with a time-series id, a JSON value and a timestamp, and _revision_id alone is the key. Most
 * queries use the shared static instance, while the other constructors give extra aliases or point
 * the same columns at another schema or table.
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
 * QTimeSeriesHistory is a Querydsl query type for QTimeSeriesHistory
 */
public class QTimeSeriesHistory extends RelationalPathBase<QTimeSeriesHistory> {

    private static final long serialVersionUID = 2050367019;

    /**
     * Shared instance whose query alias is the table name; build another instance with a different
     * variable when one query must reference this table twice.
     */
    public static final QTimeSeriesHistory timeSeriesHistory = new QTimeSeriesHistory("time_series_history");

    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    /**
     * Mapped to JDBC OTHER, so the path is typed as Object and the Java value read back depends on
     * the driver; the same holds for time_series_json.
     */
    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath timeSeriesId = createString("timeSeriesId");

    public final SimplePath<Object> timeSeriesJson = createSimple("timeSeriesJson", Object.class);

    public final DateTimePath<java.time.OffsetDateTime> timeSeriesTimestamp = createDateTime("timeSeriesTimestamp", java.time.OffsetDateTime.class);

    /**
     * The primary key covers _revision_id only, so many history rows can share one time_series_id.
     */
    public final PrimaryKey<QTimeSeriesHistory> timeSeriesHistoryPkey = createPrimaryKey(_revisionId);

    public QTimeSeriesHistory(String variable) {
        super(QTimeSeriesHistory.class, PathMetadataFactory.forVariable(variable), "public", "time_series_history");
        addMetadata();
    }

    public QTimeSeriesHistory(String variable, String schema, String table) {
        super(QTimeSeriesHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QTimeSeriesHistory(String variable, String schema) {
        super(QTimeSeriesHistory.class, PathMetadataFactory.forVariable(variable), schema, "time_series_history");
        addMetadata();
    }

    public QTimeSeriesHistory(Path<? extends QTimeSeriesHistory> path) {
        // Reuses the type and metadata of an existing path, but the schema is always public and
        // the table always time_series_history.
        super(path.getType(), path.getMetadata(), "public", "time_series_history");
        addMetadata();
    }

    public QTimeSeriesHistory(PathMetadata metadata) {
        super(QTimeSeriesHistory.class, metadata, "public", "time_series_history");
        addMetadata();
    }

    /**
     * Every constructor calls this after super, so the column metadata is in place before the
     * instance is used. The positions set by withIndex do not follow field order: _revision_id is
     * 1, _revision_action_id 2 and _revision_timestamp 6. The size 2147483647 is Integer.MAX_VALUE
     * and is used for the text and JSON columns. withDigits(6) gives the timestamps six
     * fractional-second digits.
     */
    public void addMetadata() {
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(6).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(timeSeriesId, ColumnMetadata.named("time_series_id").withIndex(4).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        // time_series_json is the only column here without notNull, so code that reads it must
        // handle null.
        addMetadata(timeSeriesJson, ColumnMetadata.named("time_series_json").withIndex(5).ofType(Types.OTHER).withSize(2147483647));
        addMetadata(timeSeriesTimestamp, ColumnMetadata.named("time_series_timestamp").withIndex(7).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
    }

}
