/*
 * Maps the _history_revisions table for Querydsl SQL: the four revision columns shared with the
 * history tables, without any domain columns. Its only declared key is a foreign key from
 * _revisionActionId to history_action_id in the table of QHistoryActions; no primary key is
 * declared. Every constructor calls addMetadata, so each instance has column names, positions and
 * types.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * Q_historyRevisions is a Querydsl query type for Q_historyRevisions
 */
public class Q_historyRevisions extends RelationalPathBase<Q_historyRevisions> {

    private static final long serialVersionUID = 621050398;

    /**
     * Shared instance, reached through the field HistoryRevisions, whose alias is the table name
     * _history_revisions.
     */
    public static final Q_historyRevisions HistoryRevisions = new Q_historyRevisions("_history_revisions");

    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    /**
     * Joining on this key links each revision to its action row; the second argument is the
     * referenced column name in that table.
     */
    public final com.querydsl.sql.ForeignKey<QHistoryActions> _historyRevisions_revisionActionIdFkey = createForeignKey(_revisionActionId, "history_action_id");

    public Q_historyRevisions(String variable) {
        super(Q_historyRevisions.class, PathMetadataFactory.forVariable(variable), "public", "_history_revisions");
        addMetadata();
    }

    public Q_historyRevisions(String variable, String schema, String table) {
        super(Q_historyRevisions.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public Q_historyRevisions(String variable, String schema) {
        super(Q_historyRevisions.class, PathMetadataFactory.forVariable(variable), schema, "_history_revisions");
        addMetadata();
    }

    /**
     * Keeps the given path's type and metadata but fixes schema public and table
     * _history_revisions.
     */
    public Q_historyRevisions(Path<? extends Q_historyRevisions> path) {
        super(path.getType(), path.getMetadata(), "public", "_history_revisions");
        addMetadata();
    }

    public Q_historyRevisions(PathMetadata metadata) {
        super(Q_historyRevisions.class, metadata, "public", "_history_revisions");
        addMetadata();
    }

    /**
     * Here the timestamp sits at position 4, directly after the JSON, and _revisionId lacks
     * notNull, so the metadata allows a null revision id, unlike the history tables where that
     * column is the key.
     */
    public void addMetadata() {
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19));
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(4).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
    }

}
