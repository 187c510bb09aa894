/*
 * Querydsl description of the actions table, used by InstanceActionDAO and its row mapper. It
 * declares action_id as text and action_json as type OTHER, with the primary key on action_id. The
 * static instance addresses public.actions, and the other constructors let callers choose the
 * alias, schema or table name.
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

/**
 * QActions is a Querydsl query type for QActions
 */
public class QActions extends RelationalPathBase<QActions> {

    private static final long serialVersionUID = 1875230872L;

    /**
     * Shared default instance whose column paths the DAO and row mapper bind to SQL.
     */
    public static final QActions actions = new QActions("actions");

    public final StringPath actionId = createString("actionId");

    public final SimplePath<Object> actionJson = createSimple("actionJson", Object.class);

    /**
     * Field initializers run in textual order, so this must stay below actionId; placed earlier,
     * it would receive null.
     */
    public final PrimaryKey<QActions> actionsPkey = this.<QActions>createPrimaryKey(actionId);

    public QActions(String variable) {
        super(QActions.class, PathMetadataFactory.forVariable(variable), "public", "actions");
        addMetadata();
    }

    public QActions(String variable, String schema, String table) {
        super(QActions.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QActions(String variable, String schema) {
        super(QActions.class, PathMetadataFactory.forVariable(variable), schema, "actions");
        addMetadata();
    }

    public QActions(Path<? extends QActions> path) {
        super(path.getType(), path.getMetadata(), "public", "actions");
        addMetadata();
    }

    public QActions(PathMetadata metadata) {
        super(QActions.class, metadata, "public", "actions");
        addMetadata();
    }

    /**
     * Every constructor calls this after super, tying each path to its SQL column name; the row
     * mapper reads the column name from this metadata.
     */
    public void addMetadata() {
        // Both columns are not null, and withIndex puts action_id at position 1 and action_json at
        // 2.
        addMetadata(actionId, ColumnMetadata.named("action_id").withIndex(1).ofType(Types.VARCHAR).withSize(Integer.MAX_VALUE).notNull());
        addMetadata(actionJson, ColumnMetadata.named("action_json").withIndex(2).ofType(Types.OTHER).withSize(Integer.MAX_VALUE).notNull());
    }

}
