/*
 * Describes the blueprint_permissions table to Querydsl SQL. Each row pairs a blueprint id with an
 * OTHER-typed JSON column. The table is keyed by that id and references QBlueprints, and every
 * constructor loads the column metadata before the instance is used.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;

/**
 * QBlueprintPermissions is a Querydsl query type for QBlueprintPermissions
 */
@SuppressWarnings("all")
public class QBlueprintPermissions extends com.querydsl.sql.RelationalPathBase<QBlueprintPermissions> {

    private static final long serialVersionUID = 1172939830L;

    public static final QBlueprintPermissions blueprintPermissions = new QBlueprintPermissions("blueprint_permissions");

    public final StringPath blueprintPermissionsBlueprintId = createString("blueprintPermissionsBlueprintId");

    public final SimplePath<Object> blueprintPermissionsJson = createSimple("blueprintPermissionsJson", Object.class);

    /**
     * The key is the blueprint id alone, so the table holds at most one permissions row per
     * blueprint.
     */
    public final com.querydsl.sql.PrimaryKey<QBlueprintPermissions> blueprintPermissionsPkey = createPrimaryKey(blueprintPermissionsBlueprintId);

    /**
     * Links the id column to the blueprint_id column of QBlueprints, which lets queries join to
     * the blueprints table through this key.
     */
    public final com.querydsl.sql.ForeignKey<QBlueprints> blueprintPermissionsBlueprintPermissionsBlueprintIdFkey = createForeignKey(blueprintPermissionsBlueprintId, "blueprint_id");

    public QBlueprintPermissions(String variable) {
        super(QBlueprintPermissions.class, PathMetadataFactory.forVariable(variable), "public", "blueprint_permissions");
        addMetadata();
    }

    public QBlueprintPermissions(String variable, String schema, String table) {
        super(QBlueprintPermissions.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QBlueprintPermissions(String variable, String schema) {
        super(QBlueprintPermissions.class, PathMetadataFactory.forVariable(variable), schema, "blueprint_permissions");
        addMetadata();
    }

    /**
     * Copies the type and metadata of the given path, but keeps public.blueprint_permissions as
     * the schema and table.
     */
    public QBlueprintPermissions(Path<? extends QBlueprintPermissions> path) {
        super(path.getType(), path.getMetadata(), "public", "blueprint_permissions");
        addMetadata();
    }

    public QBlueprintPermissions(PathMetadata metadata) {
        super(QBlueprintPermissions.class, metadata, "public", "blueprint_permissions");
        addMetadata();
    }

    /**
     * Position 1 is VARCHAR (12) with no length limit, position 2 is JDBC OTHER (1111), and both
     * are notNull.
     */
    public void addMetadata() {
        addMetadata(blueprintPermissionsBlueprintId, ColumnMetadata.named("blueprint_permissions_blueprint_id").withIndex(1).ofType(12).withSize(2147483647).notNull());
        addMetadata(blueprintPermissionsJson, ColumnMetadata.named("blueprint_permissions_json").withIndex(2).ofType(1111).withSize(2147483647).notNull());
    }

}
