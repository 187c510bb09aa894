/*
 * Maps artifact_subscriptions_history to Querydsl SQL paths. The table repeats the three
 * subscription columns of QArtifactSubscriptions and adds four revision columns. Each constructor
 * fixes the alias, schema and table, then calls addMetadata to attach column names, positions and
 * types to the path fields. Unlike the live table, its only key is the revision id, and it
 * declares no foreign key to artifacts.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;

import java.sql.Types;

/**
 * QArtifactSubscriptionsHistory is a Querydsl query type for QArtifactSubscriptionsHistory
 */
@SuppressWarnings("deprecation")
public class QArtifactSubscriptionsHistory extends com.querydsl.sql.RelationalPathBase<QArtifactSubscriptionsHistory> {

    private static final long serialVersionUID = 99390709;

    /**
     * Default instance aliased by the table name. Create more instances with distinct variables to
     * use the table more than once in one query.
     */
    public static final QArtifactSubscriptionsHistory artifactSubscriptionsHistory = new QArtifactSubscriptionsHistory("artifact_subscriptions_history");

    /**
     * The revision action id and the revision id are both Long-valued NumberPaths. Their columns
     * share the same JDBC type code and size 19.
     */
    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    public final com.querydsl.core.types.dsl.SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath artifactSubscriptionArtifactId = createString("artifactSubscriptionArtifactId");

    public final com.querydsl.core.types.dsl.SimplePath<Object> artifactSubscriptionJson = createSimple("artifactSubscriptionJson", Object.class);

    public final StringPath artifactSubscriptionUserLogin = createString("artifactSubscriptionUserLogin");

    /**
     * The key is the revision id alone. The artifact id and user login pair, which is the key of
     * the live table, is not constrained by this key.
     */
    public final com.querydsl.sql.PrimaryKey<QArtifactSubscriptionsHistory> artifactSubscriptionsHistoryPkey = createPrimaryKey(_revisionId);

    public QArtifactSubscriptionsHistory(String variable) {
        super(QArtifactSubscriptionsHistory.class, PathMetadataFactory.forVariable(variable), "public", "artifact_subscriptions_history");
        addMetadata();
    }

    /**
     * Uses a caller-supplied schema and table name, taken as given.
     */
    public QArtifactSubscriptionsHistory(String variable, String schema, String table) {
        super(QArtifactSubscriptionsHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QArtifactSubscriptionsHistory(String variable, String schema) {
        super(QArtifactSubscriptionsHistory.class, PathMetadataFactory.forVariable(variable), schema, "artifact_subscriptions_history");
        addMetadata();
    }

    /**
     * Copies the type and metadata of another path, for aliasing, but keeps the public schema and
     * the fixed table name.
     */
    public QArtifactSubscriptionsHistory(Path<? extends QArtifactSubscriptionsHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "artifact_subscriptions_history");
        addMetadata();
    }

    /**
     * Builds from ready-made path metadata, using the public schema and the fixed table name.
     */
    public QArtifactSubscriptionsHistory(PathMetadata metadata) {
        super(QArtifactSubscriptionsHistory.class, metadata, "public", "artifact_subscriptions_history");
        addMetadata();
    }

    /**
     * Positions run from the revision id at 1, the action id at 2 and the revision payload at 3,
     * through the subscription columns at 4 to 6, to the timestamp last at 7. In
     * QArtifactRoleAssignmentsHistory the timestamp sits at 4, so code that reads these history
     * tables by column position cannot treat them alike. Every column here is notNull.
     */
    public void addMetadata() {
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(-5).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(-5).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(3).ofType(1111).withSize(2147483647).notNull());
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(7).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(artifactSubscriptionArtifactId, ColumnMetadata.named("artifact_subscription_artifact_id").withIndex(4).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(artifactSubscriptionJson, ColumnMetadata.named("artifact_subscription_json").withIndex(6).ofType(1111).withSize(2147483647).notNull());
        addMetadata(artifactSubscriptionUserLogin, ColumnMetadata.named("artifact_subscription_user_login").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
