/*
 * Maps global_api_key_mappings_history for QueryDSL SQL: the three mapping columns from
 * global_api_key_mappings plus four revision columns. Constructors set the schema and table, then
 * addMetadata registers each column's name, position, JDBC type and not-null flag. Only
 * _revisionId forms the key, so a given artifact/API key pair can appear once per revision instead
 * of once overall. No foreign key to QArtifacts is declared here, so joins to artifacts need an
 * explicit join condition.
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
import java.time.OffsetDateTime;

public class QGlobalApiKeyMappingsHistory extends RelationalPathBase<QGlobalApiKeyMappingsHistory> {
    private static final long serialVersionUID = 1847525122L;

    public static final QGlobalApiKeyMappingsHistory globalApiKeyMappingsHistory = new QGlobalApiKeyMappingsHistory("global_api_key_mappings_history");

    /**
     * The revision columns sit at ordinal positions 1 to 3 and 7, so the mapping columns take
     * positions 4 to 6.
     */
    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);
    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);
    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);
    public final DateTimePath<OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", OffsetDateTime.class);
    public final StringPath globalApiKeyMappingApiKeyId = createString("globalApiKeyMappingApiKeyId");
    public final StringPath globalApiKeyMappingArtifactId = createString("globalApiKeyMappingArtifactId");
    public final SimplePath<Object> globalApiKeyMappingJson = createSimple("globalApiKeyMappingJson", Object.class);
    /**
     * Because this single-column key replaces the pair key of the mapping table, inserting a
     * repeated artifact/API key pair with a new _revisionId is allowed.
     */
    public final PrimaryKey<QGlobalApiKeyMappingsHistory> globalApiKeyMappingsHistoryPkey = createPrimaryKey(_revisionId);

    public QGlobalApiKeyMappingsHistory(String variable) {
        super(QGlobalApiKeyMappingsHistory.class, PathMetadataFactory.forVariable(variable), "public", "global_api_key_mappings_history");
        addMetadata();
    }

    public QGlobalApiKeyMappingsHistory(String variable, String schema, String table) {
        super(QGlobalApiKeyMappingsHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QGlobalApiKeyMappingsHistory(String variable, String schema) {
        super(QGlobalApiKeyMappingsHistory.class, PathMetadataFactory.forVariable(variable), schema, "global_api_key_mappings_history");
        addMetadata();
    }

    public QGlobalApiKeyMappingsHistory(Path<? extends QGlobalApiKeyMappingsHistory> path) {
        // Keeps the type of the passed path, so the defaults for schema and table apply whatever
        // alias that path carries.
        super(path.getType(), path.getMetadata(), "public", "global_api_key_mappings_history");
        addMetadata();
    }

    public QGlobalApiKeyMappingsHistory(PathMetadata metadata) {
        super(QGlobalApiKeyMappingsHistory.class, metadata, "public", "global_api_key_mappings_history");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
        // Six fractional digits keep microseconds; the timestamp is last at position 7, after the
        // payload column at 6.
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(7).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        // The API key id is at position 5 and the artifact id at 4, both shifted by three from
        // positions 2 and 1 in global_api_key_mappings, so code that copies rows by column
        // position must remap them.
        addMetadata(globalApiKeyMappingApiKeyId, ColumnMetadata.named("global_api_key_mapping_api_key_id").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(globalApiKeyMappingArtifactId, ColumnMetadata.named("global_api_key_mapping_artifact_id").withIndex(4).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(globalApiKeyMappingJson, ColumnMetadata.named("global_api_key_mapping_json").withIndex(6).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
