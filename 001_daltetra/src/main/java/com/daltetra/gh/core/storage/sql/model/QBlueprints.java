/*
 * Describes the blueprints table for Querydsl SQL: an id column as primary key, a second column of
 * JDBC type OTHER, and three inverse foreign keys through which other tables refer to the id.
 * Constructors pass path metadata, schema and table to RelationalPathBase, then addMetadata binds
 * each path to its column.
 */
package com.daltetra.gh.core.storage.sql.model;

import static com.querydsl.core.types.PathMetadataFactory.forVariable;

import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;

import java.sql.Types;

public class QBlueprints extends com.querydsl.sql.RelationalPathBase<QBlueprints> {

    private static final long serialVersionUID = -695515451;

    /**
     * Default alias named after the table, in schema public.
     */
    public static final QBlueprints blueprints = new QBlueprints("blueprints");

    public final StringPath blueprintId = createString("blueprintId");

    /**
     * Untyped Object path over a column of JDBC type OTHER.
     */
    public final com.querydsl.core.types.dsl.SimplePath<Object> blueprintJson = createSimple("blueprintJson", Object.class);

    /**
     * Single-column key, so each blueprint id appears at most once.
     */
    public final com.querydsl.sql.PrimaryKey<QBlueprints> blueprintsPkey = createPrimaryKey(blueprintId);

    /**
     * Single-column inverse keys name only the referring column in the other table, here
     * blueprint_permissions_blueprint_id.
     */
    public final com.querydsl.sql.ForeignKey<QBlueprintPermissions> _blueprintPermissionsBlueprintPermissionsBlueprintIdFkey = createInvForeignKey(blueprintId, "blueprint_permissions_blueprint_id");

    public final com.querydsl.sql.ForeignKey<QBlueprintRoleAssignments> _blueprintRoleAssignmentsBlueprintRoleAssignmentsBluFkey = createInvForeignKey(blueprintId, "blueprint_role_assignments_blueprint_id");

    /**
     * Counterpart of the key declared on the blueprint_versions side, matching
     * blueprint_version_blueprint_id to blueprint_id.
     */
    public final com.querydsl.sql.ForeignKey<QBlueprintVersions> _blueprintVersionsBlueprintVersionBlueprintIdFkey = createInvForeignKey(blueprintId, "blueprint_version_blueprint_id");

    public QBlueprints(String variable) {
        super(QBlueprints.class, forVariable(variable), "public", "blueprints");
        addMetadata();
    }

    public QBlueprints(String variable, String schema, String table) {
        super(QBlueprints.class, forVariable(variable), schema, table);
        addMetadata();
    }

    public QBlueprints(String variable, String schema) {
        super(QBlueprints.class, forVariable(variable), schema, "blueprints");
        addMetadata();
    }

    public QBlueprints(com.querydsl.core.types.Path<? extends QBlueprints> path) {
        super(path.getType(), path.getMetadata(), "public", "blueprints");
        addMetadata();
    }

    public QBlueprints(com.querydsl.core.types.PathMetadata metadata) {
        super(QBlueprints.class, metadata, "public", "blueprints");
        addMetadata();
    }

    /**
     * Both columns are notNull, id at position 1 and payload at 2.
     */
    public void addMetadata() {
        addMetadata(blueprintId, ColumnMetadata.named("blueprint_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(blueprintJson, ColumnMetadata.named("blueprint_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
