/*
 * Describes the history_actions table in schema public to Querydsl SQL with four typed column
 * paths and history_action_id as primary key. It also declares an inverse foreign key, recording
 * that rows of the Q_historyRevisions table point at this table. The constructors choose the
 * alias, schema and table, and each calls addMetadata so the paths carry column names, positions
 * and JDBC types before use.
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
 * QHistoryActions is a Querydsl query type for QHistoryActions
 */
public class QHistoryActions extends com.querydsl.sql.RelationalPathBase<QHistoryActions> {

    private static final long serialVersionUID = -930397746;

    public static final QHistoryActions historyActions = new QHistoryActions("history_actions");

    public final NumberPath<Long> historyActionId = createNumber("historyActionId", Long.class);

    public final SimplePath<Object> historyActionJson = createSimple("historyActionJson", Object.class);

    public final DateTimePath<java.time.OffsetDateTime> historyActionTimestamp = createDateTime("historyActionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath historyActionUser = createString("historyActionUser");

    public final com.querydsl.sql.PrimaryKey<QHistoryActions> historyActionsPkey = createPrimaryKey(historyActionId);

    /**
     * Inverse key: it is declared on this side, but the referencing column, _revision_action_id,
     * lives in the Q_historyRevisions table and holds a history_action_id. Joins from an action to
     * its revisions can be built from it.
     */
    public final com.querydsl.sql.ForeignKey<Q_historyRevisions> __historyRevisions_revisionActionIdFkey = createInvForeignKey(historyActionId, "_revision_action_id");

    public QHistoryActions(String variable) {
        super(QHistoryActions.class, PathMetadataFactory.forVariable(variable), "public", "history_actions");
        addMetadata();
    }

    /**
     * Both schema and table are chosen by the caller, for example to query the same column layout
     * in another schema.
     */
    public QHistoryActions(String variable, String schema, String table) {
        super(QHistoryActions.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QHistoryActions(String variable, String schema) {
        super(QHistoryActions.class, PathMetadataFactory.forVariable(variable), schema, "history_actions");
        addMetadata();
    }

    public QHistoryActions(Path<? extends QHistoryActions> path) {
        super(path.getType(), path.getMetadata(), "public", "history_actions");
        addMetadata();
    }

    public QHistoryActions(PathMetadata metadata) {
        super(QHistoryActions.class, metadata, "public", "history_actions");
        addMetadata();
    }

    /**
     * Unlike the other three columns, history_action_user has no notNull, so the user may be
     * absent and reads can yield null. Positions are id 1, timestamp 2, user 3 and JSON 4.
     */
    public void addMetadata() {
        addMetadata(historyActionId, ColumnMetadata.named("history_action_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(historyActionJson, ColumnMetadata.named("history_action_json").withIndex(4).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(historyActionTimestamp, ColumnMetadata.named("history_action_timestamp").withIndex(2).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(historyActionUser, ColumnMetadata.named("history_action_user").withIndex(3).ofType(Types.VARCHAR).withSize(2147483647));
    }

}
