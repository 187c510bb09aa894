/*
 * Maps the artifact_subscriptions table to Querydsl SQL path fields. Each row pairs an artifact id
 * with a user login and carries an Object-typed payload column. Constructors set the alias, schema
 * and table, then call addMetadata to bind each field to its column. The primary key and foreign
 * key fields let queries and join helpers use the table's keys.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;

import java.sql.Types;

/**
 * QArtifactSubscriptions is a Querydsl query type for QArtifactSubscriptions
 */
@SuppressWarnings("deprecation")
public class QArtifactSubscriptions extends com.querydsl.sql.RelationalPathBase<QArtifactSubscriptions> {

    private static final long serialVersionUID = -2047605089;

    /**
     * Default instance whose alias equals the table name. Build another instance with a different
     * variable when the table appears twice in a query.
     */
    public static final QArtifactSubscriptions artifactSubscriptions = new QArtifactSubscriptions("artifact_subscriptions");

    public final StringPath artifactSubscriptionArtifactId = createString("artifactSubscriptionArtifactId");

    public final com.querydsl.core.types.dsl.SimplePath<Object> artifactSubscriptionJson = createSimple("artifactSubscriptionJson", Object.class);

    public final StringPath artifactSubscriptionUserLogin = createString("artifactSubscriptionUserLogin");

    /**
     * Composite key over the artifact id and the user login. Either value may repeat across rows,
     * but each pair appears at most once.
     */
    public final com.querydsl.sql.PrimaryKey<QArtifactSubscriptions> artifactSubscriptionsPkey = createPrimaryKey(artifactSubscriptionArtifactId, artifactSubscriptionUserLogin);

    /**
     * Links the artifact id column to the artifact_id column of QArtifacts, so each subscription
     * row names an artifact; QArtifacts declares the matching inverse key.
     */
    public final com.querydsl.sql.ForeignKey<QArtifacts> artifactSubscriptionsArtifactSubscriptionArtifactIdFkey = createForeignKey(artifactSubscriptionArtifactId, "artifact_id");

    public QArtifactSubscriptions(String variable) {
        super(QArtifactSubscriptions.class, PathMetadataFactory.forVariable(variable), "public", "artifact_subscriptions");
        addMetadata();
    }

    /**
     * Lets the same column set be used against another schema and table name.
     */
    public QArtifactSubscriptions(String variable, String schema, String table) {
        super(QArtifactSubscriptions.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QArtifactSubscriptions(String variable, String schema) {
        super(QArtifactSubscriptions.class, PathMetadataFactory.forVariable(variable), schema, "artifact_subscriptions");
        addMetadata();
    }

    /**
     * Reuses the type and metadata of an existing path while keeping the public schema and the
     * fixed table name.
     */
    public QArtifactSubscriptions(Path<? extends QArtifactSubscriptions> path) {
        super(path.getType(), path.getMetadata(), "public", "artifact_subscriptions");
        addMetadata();
    }

    public QArtifactSubscriptions(PathMetadata metadata) {
        super(QArtifactSubscriptions.class, metadata, "public", "artifact_subscriptions");
        addMetadata();
    }

    /**
     * The column positions are 1 for the artifact id, 2 for the user login and 3 for the payload,
     * so the two key columns come first in key order. All three columns are notNull.
     */
    public void addMetadata() {
        addMetadata(artifactSubscriptionArtifactId, ColumnMetadata.named("artifact_subscription_artifact_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(artifactSubscriptionJson, ColumnMetadata.named("artifact_subscription_json").withIndex(3).ofType(1111).withSize(2147483647).notNull());
        addMetadata(artifactSubscriptionUserLogin, ColumnMetadata.named("artifact_subscription_user_login").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
