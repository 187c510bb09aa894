/*
 * Maps govern_configuration_history for QueryDSL SQL: the two columns of govern_configuration plus
 * four revision columns. Constructors set the schema and table, defaulting to "public" and the
 * table name, and then call addMetadata so every path field knows its SQL name, position, JDBC
 * type and not-null flag. The key is _revisionId alone, so one configuration item id can appear in
 * many rows, one per revision.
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

public class QGovernConfigurationHistory extends RelationalPathBase<QGovernConfigurationHistory> {
    private static final long serialVersionUID = 1104186870L;

    public static final QGovernConfigurationHistory governConfigurationHistory = new QGovernConfigurationHistory("govern_configuration_history");

    /**
     * The revision id and action id are non-null BIGINT columns of size 19, the digit count of
     * Long.MAX_VALUE (9223372036854775807).
     */
    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);
    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);
    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);
    public final DateTimePath<OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", OffsetDateTime.class);
    public final StringPath configurationItemId = createString("configurationItemId");
    public final SimplePath<Object> configurationItemJson = createSimple("configurationItemJson", Object.class);
    /**
     * Only the revision id is unique here; configuration_item_id, the key of the non-history
     * table, may repeat.
     */
    public final PrimaryKey<QGovernConfigurationHistory> governConfigurationHistoryPkey = createPrimaryKey(_revisionId);

    public QGovernConfigurationHistory(String variable) {
        super(QGovernConfigurationHistory.class, PathMetadataFactory.forVariable(variable), "public", "govern_configuration_history");
        addMetadata();
    }

    public QGovernConfigurationHistory(String variable, String schema, String table) {
        super(QGovernConfigurationHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QGovernConfigurationHistory(String variable, String schema) {
        super(QGovernConfigurationHistory.class, PathMetadataFactory.forVariable(variable), schema, "govern_configuration_history");
        addMetadata();
    }

    public QGovernConfigurationHistory(Path<? extends QGovernConfigurationHistory> path) {
        // The type is taken from the given path, while the schema and table still fall back to
        // "public" and the history table name.
        super(path.getType(), path.getMetadata(), "public", "govern_configuration_history");
        addMetadata();
    }

    public QGovernConfigurationHistory(PathMetadata metadata) {
        super(QGovernConfigurationHistory.class, metadata, "public", "govern_configuration_history");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
        // The timestamp is at position 6 here, not 7 as in the other history models, because only
        // two item columns (4 and 5) sit before it.
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(6).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        // Positions 4 and 5 put the id before the payload, the reverse of positions 2 and 1 in
        // govern_configuration.
        addMetadata(configurationItemId, ColumnMetadata.named("configuration_item_id").withIndex(4).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(configurationItemJson, ColumnMetadata.named("configuration_item_json").withIndex(5).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
