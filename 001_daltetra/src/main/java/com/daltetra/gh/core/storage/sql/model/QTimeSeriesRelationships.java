/*
 * Maps the time_series_relationships table for Querydsl SQL: each row links a time-series id to an
 * artifact id and carries a JSON value. Each constructor passes a schema and a table to
 * RelationalPathBase and then calls addMetadata, which attaches the column names, positions, JDBC
 * types and not-null flags to the three path fields. The key fields tie the table to others: the
 * time-series id is the primary key, and a foreign key leads from the artifact id to the
 * artifact_id column of the table that QArtifacts maps.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.ForeignKey;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QTimeSeriesRelationships is a Querydsl query type for QTimeSeriesRelationships
 */
public class QTimeSeriesRelationships extends RelationalPathBase<QTimeSeriesRelationships> {

    private static final long serialVersionUID = 1168031122;

    /**
     * Shared instance aliased by the table name; a self-join needs a second instance built with
     * another variable.
     */
    public static final QTimeSeriesRelationships timeSeriesRelationships = new QTimeSeriesRelationships("time_series_relationships");

    public final StringPath timeSeriesRelationshipArtifactId = createString("timeSeriesRelationshipArtifactId");

    public final SimplePath<Object> timeSeriesRelationshipJson = createSimple("timeSeriesRelationshipJson", Object.class);

    public final StringPath timeSeriesRelationshipTimeSeriesId = createString("timeSeriesRelationshipTimeSeriesId");

    /**
     * As declared, the key is the time-series id alone, so each time series has at most one
     * relationship row and therefore one artifact.
     */
    public final PrimaryKey<QTimeSeriesRelationships> timeSeriesRelationshipsPkey = createPrimaryKey(timeSeriesRelationshipTimeSeriesId);

    /**
     * Pairs time_series_relationship_artifact_id here with artifact_id in QArtifacts, so a join
     * can pass this key instead of restating both columns.
     */
    public final ForeignKey<QArtifacts> timeSeriesRelationshipsTimeSeriesRelationshipArtifaFkey = createForeignKey(timeSeriesRelationshipArtifactId, "artifact_id");

    public QTimeSeriesRelationships(String variable) {
        super(QTimeSeriesRelationships.class, PathMetadataFactory.forVariable(variable), "public", "time_series_relationships");
        addMetadata();
    }

    public QTimeSeriesRelationships(String variable, String schema, String table) {
        super(QTimeSeriesRelationships.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QTimeSeriesRelationships(String variable, String schema) {
        super(QTimeSeriesRelationships.class, PathMetadataFactory.forVariable(variable), schema, "time_series_relationships");
        addMetadata();
    }

    public QTimeSeriesRelationships(Path<? extends QTimeSeriesRelationships> path) {
        // Copies the type and metadata of the given path, but the schema stays public and the
        // table time_series_relationships.
        super(path.getType(), path.getMetadata(), "public", "time_series_relationships");
        addMetadata();
    }

    public QTimeSeriesRelationships(PathMetadata metadata) {
        super(QTimeSeriesRelationships.class, metadata, "public", "time_series_relationships");
        addMetadata();
    }

    /**
     * All three columns carry notNull. Their positions are artifact id 1, time-series id 2 and
     * JSON 3, which is not the order in which the fields are declared.
     */
    public void addMetadata() {
        addMetadata(timeSeriesRelationshipArtifactId, ColumnMetadata.named("time_series_relationship_artifact_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(timeSeriesRelationshipJson, ColumnMetadata.named("time_series_relationship_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(timeSeriesRelationshipTimeSeriesId, ColumnMetadata.named("time_series_relationship_time_series_id").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
