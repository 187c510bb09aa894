/*
 * Describes the group_mappings_history table in schema public to Querydsl SQL, so queries can use
 * typed paths for its seven columns instead of string names. The base class creates each field's
 * path, and every constructor then calls addMetadata, which binds those paths to SQL column names,
 * positions, JDBC types and nullability. _revision_id alone is declared as the primary key.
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
 * QGroupMappingsHistory is a Querydsl query type for QGroupMappingsHistory
 */
public class QGroupMappingsHistory extends com.querydsl.sql.RelationalPathBase<QGroupMappingsHistory> {

    private static final long serialVersionUID = 241573685;

    /**
     * Shared default instance whose variable name becomes the table alias in generated SQL.
     * Joining the table to itself needs a second instance built with another variable.
     */
    public static final QGroupMappingsHistory groupMappingsHistory = new QGroupMappingsHistory("group_mappings_history");

    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath groupMappingArtifactId = createString("groupMappingArtifactId");

    public final StringPath groupMappingGroupName = createString("groupMappingGroupName");

    public final SimplePath<Object> groupMappingJson = createSimple("groupMappingJson", Object.class);

    /**
     * Single-column key, so each _revision_id identifies exactly one history row.
     */
    public final com.querydsl.sql.PrimaryKey<QGroupMappingsHistory> groupMappingsHistoryPkey = createPrimaryKey(_revisionId);

    public QGroupMappingsHistory(String variable) {
        // This form fixes schema public and the table name. Only the three-argument form below
        // lets the caller choose both.
        super(QGroupMappingsHistory.class, PathMetadataFactory.forVariable(variable), "public", "group_mappings_history");
        addMetadata();
    }

    public QGroupMappingsHistory(String variable, String schema, String table) {
        super(QGroupMappingsHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QGroupMappingsHistory(String variable, String schema) {
        super(QGroupMappingsHistory.class, PathMetadataFactory.forVariable(variable), schema, "group_mappings_history");
        addMetadata();
    }

    public QGroupMappingsHistory(Path<? extends QGroupMappingsHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "group_mappings_history");
        addMetadata();
    }

    public QGroupMappingsHistory(PathMetadata metadata) {
        super(QGroupMappingsHistory.class, metadata, "public", "group_mappings_history");
        addMetadata();
    }

    /**
     * Binds each path to its column. withIndex gives the column position, which does not follow
     * field order: _revision_timestamp is column 7, the last, though its field is declared fourth.
     * BIGINT size 19 is the digit count of Long.MAX_VALUE (9223372036854775807), and 2147483647 is
     * Integer.MAX_VALUE, used as the size of text and OTHER columns. Every column here is notNull.
     */
    public void addMetadata() {
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(7).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(groupMappingArtifactId, ColumnMetadata.named("group_mapping_artifact_id").withIndex(4).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(groupMappingGroupName, ColumnMetadata.named("group_mapping_group_name").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(groupMappingJson, ColumnMetadata.named("group_mapping_json").withIndex(6).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
