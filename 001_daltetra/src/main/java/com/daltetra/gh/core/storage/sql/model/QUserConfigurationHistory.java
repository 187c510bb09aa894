/*
 * Maps user_configuration_history to Querydsl paths: revision id, action id, payload and timestamp
 * columns, plus the user_configuration id and payload columns. The primary key is _revision_id,
 * and nothing here makes user_configuration_id unique, so one configuration id can appear in many
 * rows. Each constructor sets the alias and table location, then addMetadata registers every
 * column with its ordinal, JDBC type and size. All six columns are marked non-null.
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
 * QUserConfigurationHistory is a Querydsl query type for QUserConfigurationHistory
 */
public class QUserConfigurationHistory extends com.querydsl.sql.RelationalPathBase<QUserConfigurationHistory> {

    private static final long serialVersionUID = -129350418;

    /**
     * Default instance aliased by the table name.
     */
    public static final QUserConfigurationHistory userConfigurationHistory = new QUserConfigurationHistory("user_configuration_history");

    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    /**
     * Read as OffsetDateTime; the column metadata below gives it microsecond precision.
     */
    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath userConfigurationId = createString("userConfigurationId");

    public final SimplePath<Object> userConfigurationJson = createSimple("userConfigurationJson", Object.class);

    /**
     * Depends on _revisionId being initialized earlier in declaration order; moving this field
     * above it would hand null to createPrimaryKey.
     */
    public final com.querydsl.sql.PrimaryKey<QUserConfigurationHistory> userConfigurationHistoryPkey = createPrimaryKey(_revisionId);

    public QUserConfigurationHistory(String variable) {
        super(QUserConfigurationHistory.class, PathMetadataFactory.forVariable(variable), "public", "user_configuration_history");
        addMetadata();
    }

    /**
     * Targets another schema and table with this layout, for example new
     * QUserConfigurationHistory("h", "audit", "uc_hist").
     */
    public QUserConfigurationHistory(String variable, String schema, String table) {
        super(QUserConfigurationHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QUserConfigurationHistory(String variable, String schema) {
        super(QUserConfigurationHistory.class, PathMetadataFactory.forVariable(variable), schema, "user_configuration_history");
        addMetadata();
    }

    /**
     * Copies the given path's type and metadata; schema and table stay fixed.
     */
    public QUserConfigurationHistory(Path<? extends QUserConfigurationHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "user_configuration_history");
        addMetadata();
    }

    public QUserConfigurationHistory(PathMetadata metadata) {
        super(QUserConfigurationHistory.class, metadata, "public", "user_configuration_history");
        addMetadata();
    }

    public void addMetadata() {
        // Ordinals follow the table, not this call order: _revision_id is 1, _revision_action_id
        // is 2, and the payloads and timestamp come after.
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        // Type code 1111 is JDBC Types.OTHER and the size is Integer.MAX_VALUE, leaving the value
        // untyped on the Java side as Object.
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(3).ofType(1111).withSize(2147483647).notNull());
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(4).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(userConfigurationId, ColumnMetadata.named("user_configuration_id").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(userConfigurationJson, ColumnMetadata.named("user_configuration_json").withIndex(6).ofType(1111).withSize(2147483647).notNull());
    }

}
