/*
 * Describes the blueprint_permissions_history table to Querydsl SQL. Each row stores one revision
 * of a blueprint's permissions. Positions 4 and 5 repeat the two columns of QBlueprintPermissions,
 * and the revision id, action id, revision JSON and timestamp surround them. The key is
 * _revisionId alone, and unlike the live table no foreign key to QBlueprints is declared. Every
 * constructor calls addMetadata so the column mapping is in place before any query uses the
 * instance.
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

/**
 * QBlueprintPermissionsHistory is a Querydsl query type for QBlueprintPermissionsHistory
 */
@SuppressWarnings("all")
public class QBlueprintPermissionsHistory extends com.querydsl.sql.RelationalPathBase<QBlueprintPermissionsHistory> {

    private static final long serialVersionUID = -1230123138L;

    /**
     * Shared default instance whose alias equals the table name; joining the table with itself
     * needs a second instance with another variable.
     */
    public static final QBlueprintPermissionsHistory blueprintPermissionsHistory = new QBlueprintPermissionsHistory("blueprint_permissions_history");

    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    /**
     * JDBC OTHER, so the value comes back as Object and the caller has to convert it.
     */
    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath blueprintPermissionsBlueprintId = createString("blueprintPermissionsBlueprintId");

    public final SimplePath<Object> blueprintPermissionsJson = createSimple("blueprintPermissionsJson", Object.class);

    /**
     * Only _revisionId is unique under this key; the same blueprint id can appear in many rows,
     * one for each revision.
     */
    public final com.querydsl.sql.PrimaryKey<QBlueprintPermissionsHistory> blueprintPermissionsHistoryPkey = createPrimaryKey(_revisionId);

    public QBlueprintPermissionsHistory(String variable) {
        super(QBlueprintPermissionsHistory.class, PathMetadataFactory.forVariable(variable), "public", "blueprint_permissions_history");
        addMetadata();
    }

    /**
     * Schema and table both come from the caller, so these column definitions can describe another
     * table of the same shape.
     */
    public QBlueprintPermissionsHistory(String variable, String schema, String table) {
        super(QBlueprintPermissionsHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QBlueprintPermissionsHistory(String variable, String schema) {
        super(QBlueprintPermissionsHistory.class, PathMetadataFactory.forVariable(variable), schema, "blueprint_permissions_history");
        addMetadata();
    }

    /**
     * Only the type and metadata come from the given path; the schema and table stay
     * public.blueprint_permissions_history.
     */
    public QBlueprintPermissionsHistory(Path<? extends QBlueprintPermissionsHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "blueprint_permissions_history");
        addMetadata();
    }

    public QBlueprintPermissionsHistory(PathMetadata metadata) {
        super(QBlueprintPermissionsHistory.class, metadata, "public", "blueprint_permissions_history");
        addMetadata();
    }

    /**
     * The codes are java.sql.Types values: -5 BIGINT with size 19, 1111 OTHER, 93 TIMESTAMP with 6
     * fractional digits, 12 VARCHAR with no length limit. All six columns are notNull, and the
     * timestamp sits last at position 6.
     */
    public void addMetadata() {
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(-5).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(-5).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(3).ofType(1111).withSize(2147483647).notNull());
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(6).ofType(93).withSize(35).withDigits(6).notNull());
        addMetadata(blueprintPermissionsBlueprintId, ColumnMetadata.named("blueprint_permissions_blueprint_id").withIndex(4).ofType(12).withSize(2147483647).notNull());
        addMetadata(blueprintPermissionsJson, ColumnMetadata.named("blueprint_permissions_json").withIndex(5).ofType(1111).withSize(2147483647).notNull());
    }

}
