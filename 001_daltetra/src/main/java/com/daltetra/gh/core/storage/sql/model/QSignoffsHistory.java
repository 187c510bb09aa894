/*
 * Describes the signoffs_history table to Querydsl SQL. It holds four revision columns plus the
 * signoff's artifact id, step id and payload, all not null; unlike signoffs, it has no blueprint
 * or version columns. Rows are keyed by _revision_id alone, and no foreign key is declared. Every
 * constructor passes schema, table and alias to RelationalPathBase and then runs addMetadata, so
 * each path knows its column name, position and JDBC type before any query is built.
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
 * QSignoffsHistory is a Querydsl query type for QSignoffsHistory
 */
public class QSignoffsHistory extends com.querydsl.sql.RelationalPathBase<QSignoffsHistory> {

    private static final long serialVersionUID = -135054898;

    /**
     * Shared default instance aliased signoffs_history; other variable names allow more than one
     * alias per query.
     */
    public static final QSignoffsHistory signoffsHistory = new QSignoffsHistory("signoffs_history");

    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    /**
     * Sole key column, so artifact a with step s may appear in rows with _revision_id 1 and 2
     * without conflict.
     */
    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    /**
     * Object-typed to match the Types.OTHER column below.
     */
    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath signoffArtifactId = createString("signoffArtifactId");

    public final SimplePath<Object> signoffJson = createSimple("signoffJson", Object.class);

    public final StringPath signoffStepId = createString("signoffStepId");

    public final com.querydsl.sql.PrimaryKey<QSignoffsHistory> signoffsHistoryPkey = createPrimaryKey(_revisionId);

    public QSignoffsHistory(String variable) {
        super(QSignoffsHistory.class, PathMetadataFactory.forVariable(variable), "public", "signoffs_history");
        addMetadata();
    }

    /**
     * Maps the same columns onto a caller-chosen schema and table.
     */
    public QSignoffsHistory(String variable, String schema, String table) {
        super(QSignoffsHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QSignoffsHistory(String variable, String schema) {
        super(QSignoffsHistory.class, PathMetadataFactory.forVariable(variable), schema, "signoffs_history");
        addMetadata();
    }

    public QSignoffsHistory(Path<? extends QSignoffsHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "signoffs_history");
        addMetadata();
    }

    public QSignoffsHistory(PathMetadata metadata) {
        super(QSignoffsHistory.class, metadata, "public", "signoffs_history");
        addMetadata();
    }

    public void addMetadata() {
        // Revision columns take positions 1 to 3, and the signoff columns follow at 4 to 6 as
        // artifact, step, JSON. Size 19 is the digit count of a signed 64-bit value.
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(3).ofType(Types.OTHER).withSize(Integer.MAX_VALUE).notNull());
        // The timestamp is the last column, at position 7, with 6 fractional-second digits.
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(7).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(signoffArtifactId, ColumnMetadata.named("signoff_artifact_id").withIndex(4).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(signoffJson, ColumnMetadata.named("signoff_json").withIndex(6).ofType(Types.OTHER).withSize(Integer.MAX_VALUE).notNull());
        addMetadata(signoffStepId, ColumnMetadata.named("signoff_step_id").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
