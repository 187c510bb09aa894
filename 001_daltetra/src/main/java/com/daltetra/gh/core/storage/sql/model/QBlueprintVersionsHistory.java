/*
 * Describes blueprint_versions_history for Querydsl SQL: the three blueprint version columns of
 * the live table plus four revision columns, keyed by revision id alone. Constructors pass path
 * metadata, schema and table to RelationalPathBase and then call addMetadata to bind each path to
 * its column. No foreign key objects are declared, so joins to blueprint_versions need an explicit
 * condition.
 */
package com.daltetra.gh.core.storage.sql.model;

import static com.querydsl.core.types.PathMetadataFactory.forVariable;

import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;

import java.sql.Types;

public class QBlueprintVersionsHistory extends com.querydsl.sql.RelationalPathBase<QBlueprintVersionsHistory> {

    private static final long serialVersionUID = -1112936405;

    /**
     * Default alias named after the table, in schema public.
     */
    public static final QBlueprintVersionsHistory blueprintVersionsHistory = new QBlueprintVersionsHistory("blueprint_versions_history");

    /**
     * BIGINT with size 19, the digit count of the largest long value.
     */
    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    public final com.querydsl.core.types.dsl.SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    /**
     * Read as OffsetDateTime, so the Java value carries a zone offset.
     */
    public final com.querydsl.core.types.dsl.DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath blueprintVersionBlueprintId = createString("blueprintVersionBlueprintId");

    public final com.querydsl.core.types.dsl.SimplePath<Object> blueprintVersionJson = createSimple("blueprintVersionJson", Object.class);

    public final StringPath blueprintVersionVersionId = createString("blueprintVersionVersionId");

    /**
     * Only the revision id is the key, so many history rows may share one (blueprint id, version
     * id) pair.
     */
    public final com.querydsl.sql.PrimaryKey<QBlueprintVersionsHistory> blueprintVersionsHistoryPkey = createPrimaryKey(_revisionId);

    public QBlueprintVersionsHistory(String variable) {
        super(QBlueprintVersionsHistory.class, forVariable(variable), "public", "blueprint_versions_history");
        addMetadata();
    }

    /**
     * The only constructor that lets the table name differ from blueprint_versions_history.
     */
    public QBlueprintVersionsHistory(String variable, String schema, String table) {
        super(QBlueprintVersionsHistory.class, forVariable(variable), schema, table);
        addMetadata();
    }

    public QBlueprintVersionsHistory(String variable, String schema) {
        super(QBlueprintVersionsHistory.class, forVariable(variable), schema, "blueprint_versions_history");
        addMetadata();
    }

    public QBlueprintVersionsHistory(com.querydsl.core.types.Path<? extends QBlueprintVersionsHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "blueprint_versions_history");
        addMetadata();
    }

    public QBlueprintVersionsHistory(com.querydsl.core.types.PathMetadata metadata) {
        super(QBlueprintVersionsHistory.class, metadata, "public", "blueprint_versions_history");
        addMetadata();
    }

    public void addMetadata() {
        // Positions run revision id 1, action id 2, revision payload 3, then the copied entity
        // columns 4 to 6.
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
        // The timestamp is column 7, the last, although its path is declared fourth; withDigits(6)
        // allows six fractional-second digits.
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(7).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(blueprintVersionBlueprintId, ColumnMetadata.named("blueprint_version_blueprint_id").withIndex(4).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(blueprintVersionJson, ColumnMetadata.named("blueprint_version_json").withIndex(6).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(blueprintVersionVersionId, ColumnMetadata.named("blueprint_version_version_id").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
