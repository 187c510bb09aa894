/*
 * Querydsl description of the actions_history table, which InstanceActionDAO uses as its history
 * table. Each row pairs revision columns (_revision_id, _revision_action_id, _revision_json,
 * _revision_timestamp) with a copy of the action's id and JSON, stored under the same column names
 * as in the actions table. The static instance addresses public.actions_history, and the other
 * constructors change the alias, schema or table. Every constructor registers the column metadata,
 * so paths resolve to column names however the instance was built.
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

/**
 * QActionsHistory is a Querydsl query type for QActionsHistory
 */
public class QActionsHistory extends RelationalPathBase<QActionsHistory> {

    private static final long serialVersionUID = 1651335388L;

    /**
     * Default instance the DAO uses for both the revision JSON and action JSON columns.
     */
    public static final QActionsHistory actionsHistory = new QActionsHistory("actions_history");

    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final DateTimePath<OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", OffsetDateTime.class);

    public final StringPath actionId = createString("actionId");

    public final SimplePath<Object> actionJson = createSimple("actionJson", Object.class);

    /**
     * Keyed on _revision_id alone, so many rows may share one actionId; like other initializers,
     * it must come after _revisionId is declared.
     */
    public final PrimaryKey<QActionsHistory> actionsHistoryPkey = this.<QActionsHistory>createPrimaryKey(_revisionId);

    public QActionsHistory(String variable) {
        super(QActionsHistory.class, PathMetadataFactory.forVariable(variable), "public", "actions_history");
        addMetadata();
    }

    public QActionsHistory(String variable, String schema, String table) {
        super(QActionsHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QActionsHistory(String variable, String schema) {
        super(QActionsHistory.class, PathMetadataFactory.forVariable(variable), schema, "actions_history");
        addMetadata();
    }

    public QActionsHistory(Path<? extends QActionsHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "actions_history");
        addMetadata();
    }

    public QActionsHistory(PathMetadata metadata) {
        super(QActionsHistory.class, metadata, "public", "actions_history");
        addMetadata();
    }

    /**
     * The indexes give table positions, not declaration order: _revision_id comes first, and the
     * copied action columns sit fifth and sixth, after the revision columns.
     */
    public void addMetadata() {
        // A size of 19 matches the 19 decimal digits of a signed 64-bit value, which is why these
        // paths use Long.
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(3).ofType(Types.OTHER).withSize(Integer.MAX_VALUE).notNull());
        // Six fractional digits give microsecond precision, and the value maps to OffsetDateTime,
        // so it carries an offset.
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(4).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(actionId, ColumnMetadata.named("action_id").withIndex(5).ofType(Types.VARCHAR).withSize(Integer.MAX_VALUE).notNull());
        addMetadata(actionJson, ColumnMetadata.named("action_json").withIndex(6).ofType(Types.OTHER).withSize(Integer.MAX_VALUE).notNull());
    }

}
