/*
 * Maps the user_mappings table for Querydsl SQL, one row per pair of artifact id and user login
 * holding a JSON value. The composite primary key covers both id columns, and the artifact id
 * column also references artifact_id in the table described by QArtifacts, which queries can use
 * to join the two. Every constructor calls addMetadata, so column names, positions and types are
 * set on each instance.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QUserMappings is a Querydsl query type for QUserMappings
 */
public class QUserMappings extends RelationalPathBase<QUserMappings> {

    private static final long serialVersionUID = -1659017323;

    public static final QUserMappings userMappings = new QUserMappings("user_mappings");

    public final StringPath userMappingArtifactId = createString("userMappingArtifactId");

    public final SimplePath<Object> userMappingJson = createSimple("userMappingJson", Object.class);

    public final StringPath userMappingUserLogin = createString("userMappingUserLogin");

    /**
     * Key column order follows the arguments: artifact id first, then user login, matching their
     * ordinal positions 1 and 2.
     */
    public final com.querydsl.sql.PrimaryKey<QUserMappings> userMappingsPkey = createPrimaryKey(userMappingArtifactId, userMappingUserLogin);

    /**
     * The second argument names the referenced column in the foreign table, not a path of this
     * class.
     */
    public final com.querydsl.sql.ForeignKey<QArtifacts> userMappingsUserMappingArtifactIdFkey = createForeignKey(userMappingArtifactId, "artifact_id");

    public QUserMappings(String variable) {
        super(QUserMappings.class, PathMetadataFactory.forVariable(variable), "public", "user_mappings");
        addMetadata();
    }

    /**
     * The only constructor that lets both schema and table name change; the column metadata stays
     * the same either way.
     */
    public QUserMappings(String variable, String schema, String table) {
        super(QUserMappings.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QUserMappings(String variable, String schema) {
        super(QUserMappings.class, PathMetadataFactory.forVariable(variable), schema, "user_mappings");
        addMetadata();
    }

    public QUserMappings(Path<? extends QUserMappings> path) {
        super(path.getType(), path.getMetadata(), "public", "user_mappings");
        addMetadata();
    }

    public QUserMappings(PathMetadata metadata) {
        super(QUserMappings.class, metadata, "public", "user_mappings");
        addMetadata();
    }

    /**
     * All three columns are notNull, and both key columns are unbounded VARCHAR with size
     * Integer.MAX_VALUE.
     */
    public void addMetadata() {
        addMetadata(userMappingArtifactId, ColumnMetadata.named("user_mapping_artifact_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(userMappingJson, ColumnMetadata.named("user_mapping_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(userMappingUserLogin, ColumnMetadata.named("user_mapping_user_login").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
