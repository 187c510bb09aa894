/*
 * Describes blueprints_history for Querydsl SQL: the two blueprint columns plus four revision
 * columns, keyed by revision id alone. Constructors pass path metadata, schema and table to
 * RelationalPathBase, then addMetadata binds each path to its column name, position and JDBC type.
 * No foreign keys are declared, so joins to blueprints need an explicit condition.
 */
package com.daltetra.gh.core.storage.sql.model;

import static com.querydsl.core.types.PathMetadataFactory.forVariable;

import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;

import java.sql.Types;

public class QBlueprintsHistory extends com.querydsl.sql.RelationalPathBase<QBlueprintsHistory> {

    private static final long serialVersionUID = -468058609;

    /**
     * Default alias named after the table, in schema public.
     */
    public static final QBlueprintsHistory blueprintsHistory = new QBlueprintsHistory("blueprints_history");

    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    public final com.querydsl.core.types.dsl.SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    /**
     * Read as OffsetDateTime, so the Java value carries a zone offset.
     */
    public final com.querydsl.core.types.dsl.DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath blueprintId = createString("blueprintId");

    public final com.querydsl.core.types.dsl.SimplePath<Object> blueprintJson = createSimple("blueprintJson", Object.class);

    /**
     * Only the revision id is the key, so one blueprint id may appear in many history rows.
     */
    public final com.querydsl.sql.PrimaryKey<QBlueprintsHistory> blueprintsHistoryPkey = createPrimaryKey(_revisionId);

    public QBlueprintsHistory(String variable) {
        super(QBlueprintsHistory.class, forVariable(variable), "public", "blueprints_history");
        addMetadata();
    }

    /**
     * The only constructor that lets the table name differ from blueprints_history.
     */
    public QBlueprintsHistory(String variable, String schema, String table) {
        super(QBlueprintsHistory.class, forVariable(variable), schema, table);
        addMetadata();
    }

    public QBlueprintsHistory(String variable, String schema) {
        super(QBlueprintsHistory.class, forVariable(variable), schema, "blueprints_history");
        addMetadata();
    }

    public QBlueprintsHistory(com.querydsl.core.types.Path<? extends QBlueprintsHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "blueprints_history");
        addMetadata();
    }

    public QBlueprintsHistory(com.querydsl.core.types.PathMetadata metadata) {
        super(QBlueprintsHistory.class, metadata, "public", "blueprints_history");
        addMetadata();
    }

    public void addMetadata() {
        // Positions run revision id 1, action id 2, revision payload 3, blueprint columns 4 and 5,
        // timestamp 6.
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
        // The timestamp is the last column, though its path is declared fourth; withDigits(6)
        // allows six fractional-second digits.
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(6).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(blueprintId, ColumnMetadata.named("blueprint_id").withIndex(4).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(blueprintJson, ColumnMetadata.named("blueprint_json").withIndex(5).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
