/*
 * Maps the global_api_key_mappings table for QueryDSL SQL, linking an artifact id to an API key id
 * and carrying a third, OTHER-typed column. The constructors set the schema and table, defaulting
 * to "public" and the table name, then call addMetadata to attach column names, positions, JDBC
 * types and not-null flags to the path fields. The composite primary key allows each artifact/API
 * key pair only once, while one artifact may map to many keys. A foreign key ties the artifact id
 * column to artifact_id in the table described by QArtifacts.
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

public class QGlobalApiKeyMappings extends RelationalPathBase<QGlobalApiKeyMappings> {
    private static final long serialVersionUID = -1501748942L;

    public static final QGlobalApiKeyMappings globalApiKeyMappings = new QGlobalApiKeyMappings("global_api_key_mappings");

    public final StringPath globalApiKeyMappingApiKeyId = createString("globalApiKeyMappingApiKeyId");
    public final StringPath globalApiKeyMappingArtifactId = createString("globalApiKeyMappingArtifactId");
    public final SimplePath<Object> globalApiKeyMappingJson = createSimple("globalApiKeyMappingJson", Object.class);
    /**
     * The key lists the artifact id first, which matches ordinal positions 1 and 2 in addMetadata.
     */
    public final PrimaryKey<QGlobalApiKeyMappings> globalApiKeyMappingsPkey = createPrimaryKey(globalApiKeyMappingArtifactId, globalApiKeyMappingApiKeyId);
    /**
     * Used to join against QArtifacts; the second argument names the referenced column in that
     * table, not a column of this one.
     */
    public final ForeignKey<QArtifacts> globalApiKeyMappingsGlobalApiKeyMappingArtifactIFkey = createForeignKey(globalApiKeyMappingArtifactId, "artifact_id");

    public QGlobalApiKeyMappings(String variable) {
        super(QGlobalApiKeyMappings.class, PathMetadataFactory.forVariable(variable), "public", "global_api_key_mappings");
        addMetadata();
    }

    public QGlobalApiKeyMappings(String variable, String schema, String table) {
        // The caller supplies both schema and table, so the same column model can point at another
        // table with identical columns.
        super(QGlobalApiKeyMappings.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QGlobalApiKeyMappings(String variable, String schema) {
        super(QGlobalApiKeyMappings.class, PathMetadataFactory.forVariable(variable), schema, "global_api_key_mappings");
        addMetadata();
    }

    public QGlobalApiKeyMappings(Path<? extends QGlobalApiKeyMappings> path) {
        super(path.getType(), path.getMetadata(), "public", "global_api_key_mappings");
        addMetadata();
    }

    public QGlobalApiKeyMappings(PathMetadata metadata) {
        super(QGlobalApiKeyMappings.class, metadata, "public", "global_api_key_mappings");
        addMetadata();
    }

    public void addMetadata() {
        // Size 2147483647 equals Integer.MAX_VALUE, so this metadata gives no usable length bound
        // for validating values.
        addMetadata(globalApiKeyMappingApiKeyId, ColumnMetadata.named("global_api_key_mapping_api_key_id").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(globalApiKeyMappingArtifactId, ColumnMetadata.named("global_api_key_mapping_artifact_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(globalApiKeyMappingJson, ColumnMetadata.named("global_api_key_mapping_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
