/*
 * Maps the time_series_relationships_history table for Querydsl SQL. Each row holds revision
 * columns together with copies of the relationship columns, and _revision_id is the key. The
 * constructors pass a schema and a table to RelationalPathBase and then call addMetadata, so that
 * every path field carries its column name, position, JDBC type and nullability. Compared with
 * time_series_relationships, this table adds a time_series_relationship_json_data column and
 * declares no foreign key, and here the time-series id column may be null. Queries use the static
 * instance, or build extra aliases with the other constructors.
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
 * QTimeSeriesRelationshipsHistory is a Querydsl query type for QTimeSeriesRelationshipsHistory
 */
public class QTimeSeriesRelationshipsHistory extends RelationalPathBase<QTimeSeriesRelationshipsHistory> {

    private static final long serialVersionUID = -475613534;

    /**
     * Shared instance whose alias is the table name; use a differently named instance when the
     * table appears twice in one query.
     */
    public static final QTimeSeriesRelationshipsHistory timeSeriesRelationshipsHistory = new QTimeSeriesRelationshipsHistory("time_series_relationships_history");

    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    /**
     * The JSON columns are mapped to JDBC OTHER and typed as Object, so the value read back
     * depends on the driver.
     */
    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath timeSeriesRelationshipArtifactId = createString("timeSeriesRelationshipArtifactId");

    public final SimplePath<Object> timeSeriesRelationshipJson = createSimple("timeSeriesRelationshipJson", Object.class);

    /**
     * An extra JSON column with no counterpart in time_series_relationships. It has no notNull
     * flag, so it may be null.
     */
    public final SimplePath<Object> timeSeriesRelationshipJsonData = createSimple("timeSeriesRelationshipJsonData", Object.class);

    public final StringPath timeSeriesRelationshipTimeSeriesId = createString("timeSeriesRelationshipTimeSeriesId");

    /**
     * Keyed on _revision_id only, so several history rows may share one time-series id or one
     * artifact id.
     */
    public final PrimaryKey<QTimeSeriesRelationshipsHistory> timeSeriesRelationshipsHistoryPkey = createPrimaryKey(_revisionId);

    public QTimeSeriesRelationshipsHistory(String variable) {
        super(QTimeSeriesRelationshipsHistory.class, PathMetadataFactory.forVariable(variable), "public", "time_series_relationships_history");
        addMetadata();
    }

    public QTimeSeriesRelationshipsHistory(String variable, String schema, String table) {
        super(QTimeSeriesRelationshipsHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QTimeSeriesRelationshipsHistory(String variable, String schema) {
        super(QTimeSeriesRelationshipsHistory.class, PathMetadataFactory.forVariable(variable), schema, "time_series_relationships_history");
        addMetadata();
    }

    public QTimeSeriesRelationshipsHistory(Path<? extends QTimeSeriesRelationshipsHistory> path) {
        // Keeps the type and metadata of the given path while fixing the schema to public and the
        // table to time_series_relationships_history.
        super(path.getType(), path.getMetadata(), "public", "time_series_relationships_history");
        addMetadata();
    }

    public QTimeSeriesRelationshipsHistory(PathMetadata metadata) {
        super(QTimeSeriesRelationshipsHistory.class, metadata, "public", "time_series_relationships_history");
        addMetadata();
    }

    /**
     * Runs after super in every constructor. The positions place _revision_id, _revision_action_id
     * and _revision_json at 1 to 3, the relationship columns at 4 to 7 and _revision_timestamp
     * last at 8. Timestamps get six fractional-second digits, and the size for text and JSON
     * columns is Integer.MAX_VALUE.
     */
    public void addMetadata() {
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(8).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(timeSeriesRelationshipArtifactId, ColumnMetadata.named("time_series_relationship_artifact_id").withIndex(4).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(timeSeriesRelationshipJson, ColumnMetadata.named("time_series_relationship_json").withIndex(7).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(timeSeriesRelationshipJsonData, ColumnMetadata.named("time_series_relationship_json_data").withIndex(6).ofType(Types.OTHER).withSize(2147483647));
        // The same column in time_series_relationships is notNull, but it has no such flag here,
        // so a history row may hold no time-series id.
        addMetadata(timeSeriesRelationshipTimeSeriesId, ColumnMetadata.named("time_series_relationship_time_series_id").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647));
    }

}
