/*
 * Gives Querydsl SQL typed paths over partial_artifact_global_timeline in schema public. It pairs
 * history action fields (id, timestamp, user, JSON) with an artifact id, a foreign_entity integer
 * and a minimum and maximum revision timestamp. No primary or foreign key is declared and no
 * column is marked notNull, so any value read through these paths may be null. Constructors pick
 * the alias, schema and table, and each calls addMetadata to bind the paths to columns.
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
 * QPartialArtifactGlobalTimeline is a Querydsl query type for
 * QPartialArtifactGlobalTimeline
 */
public class QPartialArtifactGlobalTimeline extends com.querydsl.sql.RelationalPathBase<QPartialArtifactGlobalTimeline> {

    private static final long serialVersionUID = -984214606;

    /**
     * Default instance aliased by the table name. Build another with a different variable to
     * reference the relation twice in one query.
     */
    public static final QPartialArtifactGlobalTimeline partialArtifactGlobalTimeline = new QPartialArtifactGlobalTimeline("partial_artifact_global_timeline");

    public final StringPath artifactId = createString("artifactId");

    /**
     * Integer path over an INTEGER column of size 10, the digit count of Integer.MAX_VALUE
     * (2147483647). Reads come back as Integer and may be null.
     */
    public final NumberPath<Integer> foreignEntity = createNumber("foreignEntity", Integer.class);

    public final NumberPath<Long> historyActionId = createNumber("historyActionId", Long.class);

    public final SimplePath<Object> historyActionJson = createSimple("historyActionJson", Object.class);

    public final DateTimePath<java.time.OffsetDateTime> historyActionTimestamp = createDateTime("historyActionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath historyActionUser = createString("historyActionUser");

    /**
     * Together with minRevisionTimestamp below, this holds two timestamps per row. Nothing here
     * relates the two, and either may be null, so callers comparing ranges must check both.
     */
    public final DateTimePath<java.time.OffsetDateTime> maxRevisionTimestamp = createDateTime("maxRevisionTimestamp", java.time.OffsetDateTime.class);

    public final DateTimePath<java.time.OffsetDateTime> minRevisionTimestamp = createDateTime("minRevisionTimestamp", java.time.OffsetDateTime.class);

    public QPartialArtifactGlobalTimeline(String variable) {
        super(QPartialArtifactGlobalTimeline.class, PathMetadataFactory.forVariable(variable), "public", "partial_artifact_global_timeline");
        addMetadata();
    }

    public QPartialArtifactGlobalTimeline(String variable, String schema, String table) {
        super(QPartialArtifactGlobalTimeline.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QPartialArtifactGlobalTimeline(String variable, String schema) {
        super(QPartialArtifactGlobalTimeline.class, PathMetadataFactory.forVariable(variable), schema, "partial_artifact_global_timeline");
        addMetadata();
    }

    public QPartialArtifactGlobalTimeline(Path<? extends QPartialArtifactGlobalTimeline> path) {
        super(path.getType(), path.getMetadata(), "public", "partial_artifact_global_timeline");
        addMetadata();
    }

    public QPartialArtifactGlobalTimeline(PathMetadata metadata) {
        super(QPartialArtifactGlobalTimeline.class, metadata, "public", "partial_artifact_global_timeline");
        addMetadata();
    }

    /**
     * Column positions differ from field order: history_action_id is column 1 and the JSON is
     * column 8, while artifactId, declared first, is column 6. withDigits(6) on the three
     * timestamps keeps six fractional-second digits, which is microsecond precision.
     */
    public void addMetadata() {
        addMetadata(artifactId, ColumnMetadata.named("artifact_id").withIndex(6).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(foreignEntity, ColumnMetadata.named("foreign_entity").withIndex(7).ofType(Types.INTEGER).withSize(10));
        addMetadata(historyActionId, ColumnMetadata.named("history_action_id").withIndex(1).ofType(Types.BIGINT).withSize(19));
        addMetadata(historyActionJson, ColumnMetadata.named("history_action_json").withIndex(8).ofType(Types.OTHER).withSize(2147483647));
        addMetadata(historyActionTimestamp, ColumnMetadata.named("history_action_timestamp").withIndex(2).ofType(Types.TIMESTAMP).withSize(35).withDigits(6));
        addMetadata(historyActionUser, ColumnMetadata.named("history_action_user").withIndex(3).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(maxRevisionTimestamp, ColumnMetadata.named("max_revision_timestamp").withIndex(4).ofType(Types.TIMESTAMP).withSize(35).withDigits(6));
        addMetadata(minRevisionTimestamp, ColumnMetadata.named("min_revision_timestamp").withIndex(5).ofType(Types.TIMESTAMP).withSize(35).withDigits(6));
    }

}
