/*
 * Maps the user_configuration table in the public schema to Querydsl paths: a text id that is also
 * the primary key and an untyped payload column of JDBC type OTHER. The constructors differ only
 * in how the alias and table location are given. Each one ends by calling addMetadata, so the
 * paths carry their SQL names, positions, types and non-null flags before use.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;

import java.sql.Types;

/**
 * QUserConfiguration is a Querydsl query type for QUserConfiguration
 */
public class QUserConfiguration extends com.querydsl.sql.RelationalPathBase<QUserConfiguration> {

    private static final long serialVersionUID = 1168469190;

    /**
     * Shared default instance; new QUserConfiguration("u") gives a second alias, for example for
     * self-joins.
     */
    public static final QUserConfiguration userConfiguration = new QUserConfiguration("user_configuration");

    public final StringPath userConfigurationId = createString("userConfigurationId");

    public final SimplePath<Object> userConfigurationJson = createSimple("userConfigurationJson", Object.class);

    /**
     * Built from the field above, so that field must stay declared first, because Java runs field
     * initializers in textual order.
     */
    public final com.querydsl.sql.PrimaryKey<QUserConfiguration> userConfigurationPkey = createPrimaryKey(userConfigurationId);

    public QUserConfiguration(String variable) {
        super(QUserConfiguration.class, PathMetadataFactory.forVariable(variable), "public", "user_configuration");
        addMetadata();
    }

    /**
     * Puts the same columns on a caller-chosen schema and table.
     */
    public QUserConfiguration(String variable, String schema, String table) {
        super(QUserConfiguration.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QUserConfiguration(String variable, String schema) {
        super(QUserConfiguration.class, PathMetadataFactory.forVariable(variable), schema, "user_configuration");
        addMetadata();
    }

    /**
     * Reuses another path's type and metadata, keeping its alias; schema and table stay fixed.
     */
    public QUserConfiguration(Path<? extends QUserConfiguration> path) {
        super(path.getType(), path.getMetadata(), "public", "user_configuration");
        addMetadata();
    }

    public QUserConfiguration(PathMetadata metadata) {
        super(QUserConfiguration.class, metadata, "public", "user_configuration");
        addMetadata();
    }

    public void addMetadata() {
        // Both columns are marked non-null; the id sits at position 1 and the payload at position
        // 2, matching the table's column order.
        addMetadata(userConfigurationId, ColumnMetadata.named("user_configuration_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(userConfigurationJson, ColumnMetadata.named("user_configuration_json").withIndex(2).ofType(1111).withSize(2147483647).notNull());
    }

}
