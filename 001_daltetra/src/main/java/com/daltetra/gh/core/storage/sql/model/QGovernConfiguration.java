/*
 * Maps the govern_configuration table for QueryDSL SQL as pairs of a text id and an OTHER-typed
 * payload column. Each constructor sets the schema and table, defaulting to "public" and the table
 * name, then calls addMetadata to attach SQL names, positions, types and not-null flags. The
 * primary key on the id column allows at most one row per configuration item id.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

public class QGovernConfiguration extends RelationalPathBase<QGovernConfiguration> {
    private static final long serialVersionUID = -2107917122L;

    public static final QGovernConfiguration governConfiguration = new QGovernConfiguration("govern_configuration");

    public final StringPath configurationItemId = createString("configurationItemId");
    public final SimplePath<Object> configurationItemJson = createSimple("configurationItemJson", Object.class);
    /**
     * A single-column key, so saving a second row with an existing id breaks the key rather than
     * adding a version.
     */
    public final PrimaryKey<QGovernConfiguration> governConfigurationPkey = createPrimaryKey(configurationItemId);

    public QGovernConfiguration(String variable) {
        super(QGovernConfiguration.class, PathMetadataFactory.forVariable(variable), "public", "govern_configuration");
        addMetadata();
    }

    public QGovernConfiguration(String variable, String schema, String table) {
        super(QGovernConfiguration.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QGovernConfiguration(String variable, String schema) {
        super(QGovernConfiguration.class, PathMetadataFactory.forVariable(variable), schema, "govern_configuration");
        addMetadata();
    }

    public QGovernConfiguration(Path<? extends QGovernConfiguration> path) {
        super(path.getType(), path.getMetadata(), "public", "govern_configuration");
        addMetadata();
    }

    public QGovernConfiguration(PathMetadata metadata) {
        super(QGovernConfiguration.class, metadata, "public", "govern_configuration");
        addMetadata();
    }

    public void addMetadata() {
        // The ordinal positions put the payload column first (1) and the id second (2), the
        // reverse of the field order above, which matters for any code that reads columns by
        // position.
        addMetadata(configurationItemId, ColumnMetadata.named("configuration_item_id").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(configurationItemJson, ColumnMetadata.named("configuration_item_json").withIndex(1).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
